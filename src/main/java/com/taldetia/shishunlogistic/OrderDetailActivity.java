/*
 * Shows the details of a single order as a two-column list of labels and values. The order number
 * arrives as an intent extra. onResume requests the order detail using the stored phone and
 * session id, and the callback turns the first record of resData into label/value rows. Any
 * failure is written into the list's empty view as a message plus a numeric code, and the adapter
 * is cleared so that text is what the user sees.
 */
package com.taldetia.shishunlogistic;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldetia.core.App;
import com.taldetia.core.AppHelper;
import com.taldetia.core.HttpTaskService;
import com.taldetia.core.RemoteHelper;
import com.taldetia.models.HttpResult;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

    /**
     * Error codes shown to the user are this base plus an offset: 121 for an HTTP failure, 122
     * when the body parses to null, 123 for a server rejection and 125 for any exception while
     * reading the response.
     */
    private final int ErrorCodeBase = 120;
    private ListView listView;
    private TextView emptyText;

    private String orderNumber;
    /**
     * Gates loading in onResume; while it stays false, every return to the screen reloads the
     * details.
     */
    private boolean mIsSearching;
    private String viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // Null if the starting intent carries no orderNumber extra; the value goes into the
        // request URL without checks.
        orderNumber = getIntent().getStringExtra("orderNumber");
        emptyText = findViewById(android.R.id.empty);
        listView = findViewById(R.id.detail_list);
        listView.setItemsCanFocus(false);
        listView.setFocusableInTouchMode(false);

        // The empty view is what displays the no-data and error messages, because the callback
        // sets the adapter to null in those cases.
        listView.setEmptyView(emptyText);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading from onResume instead of onCreate means the details are fetched again each time
        // the user returns to this screen.
        if (!mIsSearching) {
            loadData();
        }
    }

    private void loadData() {
        String orderDetailUrl = RemoteHelper.queryOrderDetailApiUrl(App.Companion.getPhone(),
                orderNumber,
                App.Companion.getSessionId());

        // A new listener is created for each request, so its errorCode, errorMessage and list
        // fields start fresh on each load.
        RemoteHelper.httpInvoke(orderDetailUrl, null, new HttpTaskService.PostExecuteListener() {

            int errorCode = 0;
            String errorMessage;
            List<Map<String, Object>> list = null;

            @Override
            public void postExecuteAction(EventObject event, HttpResult httpResult) {

                try {
                    if (httpResult.isOk()) {
                        JSONObject jsonObject = AppHelper.INSTANCE.parseJson(httpResult.getResponseMessage());
                        if (jsonObject != null) {
                            int resStatus = jsonObject.getInt("resStatus");

                            if (resStatus == 1) {
                                JSONArray resDataArray = jsonObject.getJSONArray("resData");
                                // Only the first record is shown. An empty resData leaves list
                                // null, which the display step reports as no matching orders.
                                if (resDataArray != null && resDataArray.length() > 0) {
                                    list = new ArrayList<>();
                                    JSONObject resData = resDataArray.getJSONObject(0);

                                    // Each getString throws JSONException when its key is absent.
                                    // That lands in the catch block as code 125, and the rows
                                    // built so far are not shown because the error branch takes
                                    // precedence.
                                    addProperty(list, R.string.label_order_number, resData.getString("vcorderno"));
                                    addProperty(list, R.string.label_driver_name, resData.getString("vcname"));
                                    addProperty(list, R.string.label_driver_phone, resData.getString("vcmobile"));
                                    addProperty(list, R.string.label_vehicle_number, resData.getString("vclicenseno"));
                                    addProperty(list, R.string.label_product_status, resData.getString("vccomestate"));
                                    addProperty(list, R.string.label_motorcade_name, resData.getString("vcfleetname"));
                                    addProperty(list, R.string.label_assign_time, resData.getString("dtassign"));
                                    addProperty(list, R.string.label_last_location, resData.getString("vclocation"));
                                    addProperty(list, R.string.label_scan_phone, resData.getString("vcscanmobile"));
                                    addProperty(list, R.string.label_in_stock_time, resData.getString("dtget"));
                                    addProperty(list, R.string.label_out_stock_time, resData.getString("dtgetfinish"));
                                    addProperty(list, R.string.label_start_setup_time, resData.getString("dtin"));
                                    addProperty(list, R.string.label_setup_time, resData.getString("dtsetdate"));
                                    addProperty(list, R.string.label_temp_licence_time, resData.getString("dttempattest"));
                                    addProperty(list, R.string.label_leave_city_time, resData.getString("dtout"));
                                    addProperty(list, R.string.label_schedule_reach_time, resData.getString("dtforearrive"));
                                    addProperty(list, R.string.label_reach_time, resData.getString("dtcomedate"));
                                    addProperty(list, R.string.label_receipt_time, resData.getString("dtreturn"));
                                    addProperty(list, R.string.label_last_scan_time, resData.getString("dtcurrdate"));

                                }

                            } else {
                                // A resStatus other than 1 means the server refused the query; its
                                // msg is shown with code 123.
                                errorCode = ErrorCodeBase + 3;
                                errorMessage = jsonObject.getString("msg");
                            }
                        } else {
                            errorCode = ErrorCodeBase + 2;
                        }
                    } else {
                        errorCode = ErrorCodeBase + 1;
                        errorMessage = httpResult.getResponseMessage();
                    }
                } catch (Exception ex) {
                    errorCode = ErrorCodeBase + 5;
                    errorMessage = ex.getMessage();
                }

                // Errors take precedence over data. Example: a rejection with msg "denied" shows
                // "denied (<error code label>: 123)", while a failure with no message, such as
                // code 122, uses the unknown-error string in place of the message.
                if (errorCode > 0) {
                    emptyText.setText(String.format("%s (%s: %d)", errorMessage == null ? getString(R.string.error_unknown) : errorMessage
                            , getString(R.string.error_code), errorCode));
                    listView.setAdapter(null);
                } else if (list == null || list.size() == 0) {
                    emptyText.setText(getString(R.string.msg_no_match_orders));
                    listView.setAdapter(null);
                } else {
                    // The list is non-empty here, so the empty view stays hidden and its text is
                    // only reset. SimpleAdapter binds the name and value keys of each row map to
                    // the two text views of list_order_detail.
                    emptyText.setText(getString(R.string.searching));
                    SimpleAdapter adapter = new SimpleAdapter(OrderDetailActivity.this, list, R.layout.list_order_detail,
                            new String[]{"name", "value"}, new int[]{R.id.label_name, R.id.label_value});
                    listView.setAdapter(adapter);

                }

            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
