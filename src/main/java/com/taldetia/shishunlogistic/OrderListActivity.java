/*
 * Lists orders that match the search criteria passed in the intent: order number, sale order
 * number, VIN and a state flag. Results arrive one page of 15 at a time. Pulling down clears the
 * list and reloads the first page; pulling up requests the next page and appends it to the same
 * list, which backs a single SimpleAdapter. Failures are written into an empty view with a numeric
 * code. Tapping a row opens a dialog that starts either LogisticInfoActivity or
 * OrderDetailActivity with that row's order number.
 */
package com.taldetia.shishunlogistic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taldetia.core.App;
import com.taldetia.core.AppHelper;
import com.taldetia.core.HttpTaskService;
import com.taldetia.core.RemoteHelper;
import com.taldetia.models.HttpResult;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    PullToRefreshListView refreshView;
    ListView dataView;
    TextView textEmpty;

    /**
     * Shared backing list of the adapter: LoadData appends to it, pull-down clears it and
     * onItemClick reads from it, so it must stay the same object the adapter was built with.
     */
    List<Map<String, Object>> list;

    private int vstateFlag;
    private String searchVin;
    private String searchOrderNumber;
    private String searchSaleOrderNumber;
    SimpleAdapter adapter;

    /**
     * pageIndex is zero-based locally and sent one-based. For example, pageIndex 0 requests page
     * 1, and after two pull-ups pageIndex 2 requests page 3.
     */
    static final int pageSize = 15;
    private int pageIndex = 0;

    /**
     * Error codes shown are this base plus an offset: 110 for any exception while handling the
     * response, 112 for an HTTP failure and 114 when the server returns a resStatus other than 1.
     */
    private int ErrorCodeBase=110;

    public OrderListActivity() {
        list = new ArrayList<Map<String, Object>>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        Intent intent = getIntent();
        searchOrderNumber = intent.getStringExtra("orderNumber");
        searchSaleOrderNumber = intent.getStringExtra("saleOrderNumber");
        searchVin = intent.getStringExtra("vin");
        // The flag defaults to 0 when the intent has no flag extra, while the string criteria stay
        // null when absent.
        vstateFlag = intent.getIntExtra("flag",0);

        // The empty view is built in code and added to the window's content root so it is part of
        // the view hierarchy before being set as the list's empty view.
        textEmpty = new TextView(this);
        textEmpty.setText(getString(R.string.searching));
        ViewGroup root = (ViewGroup) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
        root.addView(textEmpty);

        refreshView = findViewById(R.id.refresh_view_id);
        // BOTH enables pull-down refresh and pull-up paging. The two label sets below are applied
        // separately to the end layout (false, true) for pull-up and the start layout (true,
        // false) for pull-down.
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
        dataView = refreshView.getRefreshableView();

        dataView.setEmptyView(textEmpty);
        String[] columnArray = new String[]{"orderNumber","transName", "saleOrder", "vin" , "styleName", "address", "fstate" , "dtprearrive" , "kms"};
        // columnArray and the id array pair up by position, so the keys LoadData puts into each
        // row map must match these names.
        adapter = new SimpleAdapter(this, list, R.layout.list_order, columnArray ,
                new int[]{R.id.column_order_number, R.id.column_trans_name,
                        R.id.column_sale_order, R.id.column_vin,
                        R.id.column_style_name, R.id.column_description,
                        R.id.column_status , R.id.column_dtprearrive , R.id.column_kms});
        dataView.setAdapter(adapter);

        dataView.setOnItemClickListener(this);

        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting the page and clearing the list before the request keeps the reload
                // from appending page one after older rows.
                pageIndex = 0;
                list.clear();
                adapter.notifyDataSetChanged();
                LoadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageIndex advances before the request even if that request later fails, so the
                // next pull-up asks for the page after it.
                pageIndex++;
                LoadData();
            }

        });

        refreshView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.msg_pull_up));
        refreshView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.msg_pull_up_refresh));
        refreshView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.msg_pull_up_release));

        refreshView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.msg_pull_down));
        refreshView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.msg_pull_down_refresh));
        refreshView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.msg_pull_down_release));

        LoadData();
    }

    private void LoadData() {
        String ordersByVinUrl = RemoteHelper.queryOrderApiUrl(App.Companion.getPhone(),
                searchOrderNumber,
                searchSaleOrderNumber,
                searchVin,
                vstateFlag,
                pageSize,
                pageIndex + 1,
                App.Companion.getSessionId());
        RemoteHelper.httpInvoke(ordersByVinUrl, null, new HttpTaskService.PostExecuteListener() {
            @Override
            public void postExecuteAction(EventObject e, HttpResult httpResult) {
                int errorCode = 0;
                String errorMessage = null;
                try {
                    if (httpResult.isOk()) {
                        JSONObject jsonObject = AppHelper.INSTANCE.parseJson(httpResult.getResponseMessage());

                        // A failure to read resStatus or total, or a missing required key in any
                        // row, throws and is reported as code 110 in the finally block.
                        int resStatus = jsonObject.getInt("resStatus");
                        if (resStatus == 1) {
                            JSONArray resDataArray = jsonObject.getJSONArray("resData");
                            int totalPage = jsonObject.getInt("total");

                            if (resDataArray != null && resDataArray.length() > 0) {
                                // Rows are appended, never replaced, so pages accumulate in list
                                // until a pull-down clears it.
                                for (int i = 0; i < resDataArray.length(); i++) {
                                    JSONObject jobj = resDataArray.getJSONObject(i);

                                    if (jobj != null) {
                                        Map<String,Object> item = new HashMap<String, Object>();
                                        item.put("orderNumber", jobj.getString("vcorderno"));
                                        item.put("saleOrder", jobj.getString("vctransno"));
                                        item.put("vin", jobj.getString("vcplinth"));
                                        item.put("transName", jobj.getString("vctransname"));
                                        item.put("styleName", jobj.getString("vcstylename"));
                                        item.put("address", jobj.getString("vcaddress"));
                                        item.put("fstate",jobj.getString("fstate"));
                                        // dtprearrive and kms may be absent or empty because
                                        // tryGetStringValue substitutes a placeholder for them;
                                        // every other key must be present.
                                        item.put("dtprearrive",tryGetStringValue(jobj,"dtprearrive"));
                                        item.put("kms",tryGetStringValue(jobj,"kms"));
                                        list.add(item);
                                    }
                                }
                            }
                        } else {
                            errorCode = ErrorCodeBase + 4;
                            errorMessage = jsonObject.getString("msg");
                        }
                    } else {
                        errorCode = ErrorCodeBase + 2;
                    }

                    // HTTP or server errors show a coded message and detach the adapter, and an
                    // empty list shows the no-match text. Otherwise the adapter is attached when
                    // the current one reports empty, or is only notified so the appended rows
                    // appear.
                    if (errorCode > 0) {
                        textEmpty.setText(String.format("%s (%s: %d)", errorMessage == null ? getString(R.string.error_unknown) : errorMessage
                                , getString(R.string.error_code), errorCode));
                        dataView.setAdapter(null);
                    } else if (list == null || list.size() == 0) {
                        textEmpty.setText(getString(R.string.msg_no_match_orders));
                        dataView.setAdapter(null);
                    } else if (dataView.getAdapter().isEmpty()) {
                        textEmpty.setText(getString(R.string.searching));
                        dataView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException ex) {
                    errorCode = ErrorCodeBase;
                    errorMessage = ex.getMessage();
                } catch (Exception ex) {
                    errorCode = ErrorCodeBase;
                    errorMessage = ex.getMessage();
                } finally {
                    // Only the exception path sets errorCode to exactly the base, so this display
                    // runs solely for exceptions; codes 112 and 114 were already shown inside the
                    // try.
                    if (errorCode == ErrorCodeBase) {
                        textEmpty.setText(String.format("%s (%s: %d)", errorMessage == null ? getString(R.string.error_unknown) : errorMessage
                                , getString(R.string.error_code), errorCode));
                        dataView.setAdapter(null);
                    }
                    // Called on every outcome so the pull indicator stops even after an error.
                    refreshView.onRefreshComplete();
                }
            }

            private String tryGetStringValue(JSONObject jobj,String name) throws JSONException {
                // optString yields an empty string for a missing key, so missing and empty values
                // both get the no-data text.
                String value = jobj.optString(name);
                if (value == null || value.isEmpty()){
                    return getString(R.string.no_data_now);
                }
                return value;
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions from the list view are one higher than indices in list, so position 0 is
        // ignored and position n reads list entry n - 1.
        if (list == null || position <= 0) {
            return;
        }

        final String orderNumber = list.get(position - 1).get("orderNumber").toString();
        // The positive button opens the logistic info screen and the neutral one opens the details
        // screen, both with the order number captured from the tapped row.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_operation))
                .setMessage(getString(R.string.msg_please_select_view_type))
                .setPositiveButton(getString(R.string.button_logistic), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent logisticIntent = new Intent(OrderListActivity.this, LogisticInfoActivity.class);
                        logisticIntent.putExtra("orderNumber",orderNumber);
                        startActivity(logisticIntent);
                    }
                })
                .setNeutralButton(getString(R.string.button_details), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent detailIntent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                        detailIntent.putExtra("orderNumber", orderNumber);
                        startActivity(detailIntent);
                    }
                }).create();
        dlg.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
