/*
 * Collects order search criteria and opens OrderListActivity with them. The criteria are an order
 * number, a sale order number, a VIN and a status choice. Either the order number or the VIN can
 * be filled by launching CaptureActivity for a single scan, and onActivityResult routes the result
 * back to the matching field by request code. On search, each text value and the selected status
 * key are URL-encoded as UTF-8 and sent as intent extras, with the status key parsed back to an
 * int.
 */
package com.taldetia.shishunlogistic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.client.android.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OrderSearchFragment extends Fragment
        implements View.OnClickListener {

    private EditText editOrderNumber;
    private EditText editSaleOrderNumber;
    private EditText editVin;
    private Spinner spinner;

    private Button btnSearch;
    private Button btnScanOrder;
    private Button btnScanVin;

    /**
     * Request codes tell onActivityResult which field a returned scan belongs to, so the two
     * values must differ.
     */
    private static final int SCAN_ORDER_REQUEST = 10;
    private static final int SCAN_VIN_REQUEST = 11;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("OrderScanFragment", "onCreateView");

        View root = inflater.inflate(R.layout.fragment_order_search, container, false);

        editOrderNumber = root.findViewById(R.id.edit_order_no);
        editSaleOrderNumber = root.findViewById(R.id.edit_sale_order_no);
        editVin = root.findViewById(R.id.edit_vin);
        // Each status choice pairs an integer key, 0 to 3, with a display label. The spinner shows
        // the label through Pair.toString, and search sends the key as the flag.
        List<Pair> statusList = new ArrayList<>();
        statusList.add(new Pair(0, "全部"));
        statusList.add(new Pair(1, "未提车"));
        statusList.add(new Pair(2, "未离昌"));
        statusList.add(new Pair(3, "未到货"));
        ArrayAdapter<Pair> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, statusList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = root.findViewById(R.id.status_spinner);
        spinner.setAdapter(spinnerAdapter);

        btnSearch = root.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        btnScanOrder = root.findViewById(R.id.btn_scan_order);
        btnScanOrder.setOnClickListener(this);
        btnScanVin = root.findViewById(R.id.btn_scan_vin);
        btnScanVin.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields assigned in onCreateView, so those
        // fields must be set before any click arrives.
        if (v == btnScanOrder) {
            scanOrderNumber();
        }
        else if (v == btnScanVin) {
            scanVin();
        }
        else if (v == btnSearch) {
            String orderNumber = "";
            String saleOrderNumber = "";
            String vin = "";
            String flag = "";
            // Encoding makes each value fit a URL query: a blank field stays an empty string, and
            // a space becomes a plus sign.
            try {
                orderNumber = URLEncoder.encode(editOrderNumber.getText().toString(), "utf-8");
                saleOrderNumber = URLEncoder.encode(editSaleOrderNumber.getText().toString(), "utf-8");
                vin = URLEncoder.encode(editVin.getText().toString(), "utf-8");
                flag = URLEncoder.encode(((Pair)spinner.getSelectedItem()).key.toString(), "utf-8");
            }
            catch (UnsupportedEncodingException ex) {
            }
            Intent intent = new Intent(getContext(), OrderListActivity.class);
            intent.putExtra("orderNumber", orderNumber);
            intent.putExtra("saleOrderNumber", saleOrderNumber);
            intent.putExtra("vin", vin);
            // The flag travels as an int, so the encoded key string, for example "2", is parsed
            // back. The keys are plain digits, which encoding leaves unchanged.
            intent.putExtra("flag", Integer.parseInt(flag));
            startActivity(intent);
        }
    }

    private void scanOrderNumber() {
        // The scanner runs in single-scan mode with manual input allowed, and the title names the
        // field being filled.
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("multi_scan", false);
        intent.putExtra("action_title", getString(R.string.order_number));
        intent.putExtra("allow_manual_input", true);
        startActivityForResult(intent, SCAN_ORDER_REQUEST);
    }

    private void scanVin() {
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("multi_scan", false);
        intent.putExtra("action_title", getString(R.string.vin));
        intent.putExtra("allow_manual_input", true);
        startActivityForResult(intent, SCAN_VIN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 处理扫描结果（在界面上显示）
        switch (requestCode) {
            case SCAN_ORDER_REQUEST:
                // A cancelled scan leaves the field as it was. Only the first returned string is
                // used, cut to its first 17 characters: a 20-character scan keeps characters 0 to
                // 16, and a 12-character one is kept whole.
                if (resultCode == Activity.RESULT_OK) {
                    String[] list = intent.getStringArrayExtra("scan_result");
                    if (list != null && list.length > 0) {
                        String order = list[0].length() > 17
                                ? list[0].substring(0, 17) : list[0];
                        editOrderNumber.setText(order);
                    }
                }
                break;

            case SCAN_VIN_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    String[] list = intent.getStringArrayExtra("scan_result");
                    if (list != null && list.length > 0) {
                        String vin = list[0].length() > 17
                                ? list[0].substring(0, 17)
                                : list[0];
                        editVin.setText(vin);
                    }
                }
                break;
        }
    }

    /**
     * Spinner item whose key is the value sent on search. toString returns the label because
     * ArrayAdapter displays each item through toString.
     */
    private class Pair {
        private Object key;
        public String value;

        private Pair(Object key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
