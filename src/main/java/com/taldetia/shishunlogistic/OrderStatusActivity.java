/*
 * Loads groups of pushed orders for the current phone and session one page at a time. Each group
 * is shown as a row with its status, its position and a nested list of its orders. LoadData builds
 * the query from pageIndex and pageSize, calls the remote API asynchronously and, on success,
 * appends the parsed groups to the shared list that backs the adapter. Pull-down resets pageIndex
 * and clears the list before reloading, while pull-up increments pageIndex and appends. Errors and
 * empty results appear in the text view set as the list's empty view, made visible by detaching
 * the adapter, which is reattached once rows arrive.
 */
package com.taldetia.shishunlogistic;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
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

/**
 * Shows the pushed orders grouped by status, with pull-to-refresh paging.
 */
public class OrderStatusActivity extends BaseActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Zero-based page number sent with each request. Pull-down resets it to 0 and pull-up adds
     * one, so it must be changed before LoadData reads it.
     */
    private int pageIndex = 0;
    static final int pageSize = 15;
    /**
     * Base for the error codes shown to the user. Exceptions show +0, a failed HTTP result shows
     * +2 and a resStatus other than 1 shows +4, so a server-side failure displays code 114.
     */
    private int ErrorCodeBase = 110;
    PullToRefreshListView refreshView;
    ListView dataView;
    TextView textEmpty;
    SimpleAdapter adapter;
    /**
     * Backing data for the outer adapter. Each entry holds fstate, position and orders, where
     * orders is a list of maps for the inner list.
     */
    List<Map<String, Object>> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);

        // The empty view is added to the decor's first child so that it is in the view hierarchy.
        // setEmptyView only toggles its visibility.
        textEmpty = new TextView(this);
        textEmpty.setText(getString(R.string.searching));
        //将没有数据时显示的View添加到DecorView当中，
        ((ViewGroup)((ViewGroup) getWindow().getDecorView()).getChildAt(0)).addView(textEmpty);

        refreshView = findViewById(R.id.refresh_view_id);
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);  //上拉加载更多 下拉刷新
        dataView = refreshView.getRefreshableView();
        dataView.setEmptyView(textEmpty);

        String[] from = new String[]{"fstate", "position"};
        adapter = new OrderGroupAdapter(this,
                list,
                R.layout.list_order_status,
                from,
                new int[]{R.id.cell_status, R.id.cell_position});

        dataView.setAdapter(adapter);
        dataView.setOnItemClickListener(this);

        //设置下拉刷新和上拉加载更多时Label的文本更新
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reset must happen before LoadData so that the request asks for the first
                // page and the results replace the earlier rows instead of joining them.
                pageIndex = 0;
                list.clear();
                adapter.notifyDataSetChanged();
                LoadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Incremented before loading so the next page is requested, and its rows are
                // appended to those already in the list.
                pageIndex++;
                LoadData();
            }
        });

        refreshView.getLoadingLayoutProxy(false,true).setPullLabel(getString(R.string.msg_pull_up));// 刚开始执行上拉的时候显示的提示
        refreshView.getLoadingLayoutProxy(false,true).setRefreshingLabel(getString(R.string.msg_pull_up_refresh));// 刷新时显示的提示
        refreshView.getLoadingLayoutProxy(false,true).setReleaseLabel(getString(R.string.msg_pull_up_release));// 上拉达到一定距离时，显示的提示

        refreshView.getLoadingLayoutProxy(true,false).setPullLabel(getString(R.string.msg_pull_down));// 刚开始执行下拉的时候显示的提示
        refreshView.getLoadingLayoutProxy(true,false).setRefreshingLabel(getString(R.string.msg_pull_down_refresh));// 刷新时显示的提示
        refreshView.getLoadingLayoutProxy(true,false).setReleaseLabel(getString(R.string.msg_pull_down_release));// 下拉达到一定距离时，显示的提示

        // Initial load, for page 0.
        LoadData();
    }

    private void LoadData() {
        // The request URL carries the phone, page size, page index and session id, and the
        // response is handled in the listener callback.
        String api = RemoteHelper.queryOrderByPushApiUrl(App.Companion.getPhone(), pageSize, pageIndex
                ,  App.Companion.getSessionId());
        RemoteHelper.httpInvoke(api, null, new HttpTaskService.PostExecuteListener() {
            @Override
            public void postExecuteAction(EventObject sender, HttpResult result) {

                // errcode stays 0 on success, and any nonzero value marks an error to show in the
                // empty view.
                int errcode = 0;
                String errmsg = null;
                try {
                    if (result.isOk()) {
                        JSONObject data = AppHelper.INSTANCE.parseJson(result.getResponseMessage());
                        // Only resStatus 1 counts as success. Any other status shows the server's
                        // msg with code ErrorCodeBase + 4.
                        if (data.getInt("resStatus") == 1) {
                            JSONArray dataArray = data.getJSONArray("resData");
                            int count = data.getInt("total");

                            // Each group becomes one row, and its orders become inner maps
                            // numbered from 1, so the third order in a group gets index 3.
                            if (dataArray != null && dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = dataArray.getJSONObject(i);
                                    if (item != null) {
                                        Map<String, Object> rowItem = new HashMap<>();
                                        rowItem.put("fstate", item.getString("fstate"));
                                        rowItem.put("position", tryGetStringValue(item, "position"));

                                        List<Map<String, Object>> innerList = new ArrayList<>();
                                        JSONArray orders = item.getJSONArray("orders");
                                        for (int j = 0; j < orders.length(); j++) {
                                            JSONObject order = orders.getJSONObject(j);
                                            Map<String, Object> subItem = new HashMap<>();
                                            subItem.put("index", j + 1);
                                            subItem.put("vcorderno", order.getString("vcorderno"));
                                            subItem.put("vcplinth", order.getString("vcplinth"));

                                            innerList.add(subItem);
                                        }

                                        rowItem.put("orders", innerList);

                                        list.add(rowItem);
                                    }
                                }
                            }
                        }
                        else {
                            errcode = ErrorCodeBase + 4;
                            errmsg = data.getString("msg");
                        }
                    }
                    else {
                        errcode = ErrorCodeBase + 2;
                        errmsg = result.getResponseMessage();
                    }

                    // HTTP and server-status errors are reported here. Exceptions set errcode to
                    // ErrorCodeBase and are reported in finally instead, so no path shows its
                    // message twice.
                    if (errcode > 0) {
                        textEmpty.setText(String.format("%s (%s: %d)",
                                errmsg == null ? getString(R.string.error_unknown) : errmsg,
                                getString(R.string.error_code),
                                errcode));
                        // Detaching the adapter empties the list, so the empty view, now holding
                        // the error text, becomes visible.
                        dataView.setAdapter(null);
                    } else {
                        if (list == null || list.size() == 0) {
                            textEmpty.setText(getString(R.string.msg_no_match_orders));
                            dataView.setAdapter(null);
                        } else {
                            // After an earlier error or empty result the list view (it has header
                            // and footer views) wraps a null adapter, so it must be reattached.
                            if (dataView.getAdapter().isEmpty()) {
                                // The empty view goes back to the searching label, so a later
                                // empty state does not show stale error text.
                                textEmpty.setText(getString(R.string.searching));
                                dataView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                catch (JSONException ex) {
                    errmsg = ex.getMessage();
                    errcode = ErrorCodeBase;
                }
                catch (Exception ex) {
                    errmsg = ex.getMessage();
                    errcode = ErrorCodeBase;
                }
                finally {
                    // Only exception failures, whose code is exactly ErrorCodeBase, are shown
                    // here, because the other codes were already handled in the try block.
                    if (errcode == ErrorCodeBase) {
                        textEmpty.setText(String.format("%s (%s: %d)",
                                errmsg == null ? getString(R.string.error_unknown) : errmsg,
                                getString(R.string.error_code),
                                errcode));
                        dataView.setAdapter(null);
                    }
                    // Runs on every outcome so the pull indicator is dismissed after each load.
                    refreshView.onRefreshComplete();
                }
            }

            // Replaces a missing value with the "no data" string. This covers an empty value or
            // the literal "null" that JSONObject.optString returns for a JSON null.
            private String tryGetStringValue(JSONObject data, String key) throws JSONException {
                String value = data.optString(key);
                if (value == null || value.isEmpty() || value.equalsIgnoreCase("null")) {
                    value = getString(R.string.no_data_now);
                }
                return value;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Position 0 is ignored. A group row holds no single order number, so a tap opens nothing.
        if (list == null || position <= 0) {
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Outer row adapter that binds fstate and position as usual, then fills the row's nested
     * ListView with that group's orders.
     */
    private class OrderGroupAdapter extends SimpleAdapter {

        OrderGroupAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            ListView listView = view.findViewById(R.id.inner_list);
            if (listView != null) {
                // A new inner adapter is built on each getView call, since a recycled row may have
                // shown a different group.
                Map<String, Object> current = (Map<String, Object>)getItem(position);
                if (current != null) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) current.get("orders");

                    SimpleAdapter adapter = new SimpleAdapter(OrderStatusActivity.this,
                            list, R.layout.list_order_status_inner,
                            new String[]{"index", "vcorderno", "vcplinth"},
                            new int[]{R.id.column_index, R.id.column_order_no, R.id.column_plinth});
                    listView.setAdapter(adapter);
                    //更新加载完数据的listView的高度,以至于scrollView高度正确
                    setListViewHeightBasedOnChildren(listView);
                }
            }
            return view;
        }

        /**
         * Sizes the inner ListView to hold all of its items. Each item is measured and the heights
         * are summed, then one divider is added between each pair of items: three 40 px items with
         * 1 px dividers give 120 + 2 = 122 px.
         */
        void setListViewHeightBasedOnChildren(ListView listView) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }

            int totalHeight = 0;
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
}
