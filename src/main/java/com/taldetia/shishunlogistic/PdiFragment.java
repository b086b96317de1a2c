/*
 * Collects a pre-delivery inspection form and uploads it in one background request. The form holds
 * an order number or VIN (typed or scanned), a check result from a three-item spinner, a
 * description and up to eight photos. Photos come from the camera or an image picker, chosen
 * through a context menu on the add button. Their results arrive in onActivityResult and go into
 * the photos list, which the grid adapter reads directly. The isUploading flag is set in
 * uploadPdiForm and cleared in the post-execute callback, and while it is set no photo can be
 * added, removed or previewed. A successful server verdict clears the form.
 */
package com.taldetia.shishunlogistic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.donkingliang.imageselector.ImageSelectorActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.taldetia.core.AppHelper;
import com.taldetia.core.HttpTaskService;
import com.taldetia.core.PhotoHelper;
import com.taldetia.core.PhotoInfo;
import com.taldetia.core.RemoteHelper;
import com.taldetia.models.HttpResult;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDI预检录入表（Pre Delivery Inspection Report Writing）
 */
public class PdiFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PdiFragment";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must
     * differ from the others so a result reaches the right case.
     */
    private static final int SCAN_ORDER_REQUEST = 10;
    private static final int IMAGE_LIBRARY_REQUEST = 11;
    private static final int PREVIEW_PHOTO_REQUEST = 12;
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int RC_CANCELED = 2;
    private static final int ID_MENU_DELETE = 1244;
    private static final int ID_MENU_CAPTURE_PHOTO = 1245;
    private static final int ID_MENU_PICK_IMAGE = 1246;
    private static final int THUMB_SIZE = 400;
    /**
     * Upper bound on photos, checked before the camera or picker is launched and again in
     * onActivityResult as each photo is added.
     */
    private static final int MAX_PHOTOS = 8;

    private Button btnAddPhoto, btnScanOrder, btnUpload;
    private EditText txbOrderNo, txbDesc;
    private RecyclerView gridPhotos;
    private PhotoRecyclerViewAdapter photoAdapter;
    /**
     * Shared with PhotoRecyclerViewAdapter, which reads it through its owner reference; every
     * change here is followed by notifyDataSetChanged so the grid matches.
     */
    private List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    /**
     * Output location handed to the camera; saved in the instance state bundle so it survives the
     * fragment being recreated while the camera is in front.
     */
    private Uri capturePhotoUri;
    /**
     * True from the start of an upload until its post-execute callback; while true, the photo list
     * is kept from changing as the background task reads it.
     */
    private boolean isUploading;
    private Spinner spinnerCheckResult;

    public PdiFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("PDI Fragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_pdi, container, false);
        // Restores the pending camera output Uri saved in onSaveInstanceState, so a photo taken
        // across a recreation still has its Uri when the result arrives.
        if (savedInstanceState != null)
            capturePhotoUri = savedInstanceState.getParcelable("capture_photo_uri");

        btnAddPhoto = view.findViewById(R.id.button_add_photo);
        btnAddPhoto.setOnClickListener(this);
        // Registering lets onClick open this button's context menu, which offers camera or
        // library.
        registerForContextMenu(btnAddPhoto);
        btnUpload = view.findViewById(R.id.button_upload);
        btnUpload.setOnClickListener(this);

        btnScanOrder = view.findViewById(R.id.button_scan_order);
        btnScanOrder.setOnClickListener(this);

        txbOrderNo = view.findViewById(R.id.text_order_no);
        txbDesc = view.findViewById(R.id.text_desc);
        gridPhotos = view.findViewById(R.id.list_photos);
        // Four thumbnails per row.
        gridPhotos.setLayoutManager(new GridLayoutManager(getContext(), 4));
        photoAdapter = new PhotoRecyclerViewAdapter(this);
        gridPhotos.setAdapter(photoAdapter);

        // Spinner items carry numeric keys 1 to 3, which are sent as the check result;
        // Pair.toString supplies the label shown.
        List<Pair> listData = new ArrayList<>();
        listData.add(new Pair(1, getString(R.string.rework)));
        listData.add(new Pair(2, getString(R.string.concession_recorded)));
        listData.add(new Pair(3, getString(R.string.concession_oral)));
        ArrayAdapter<Pair> spinnerArrayAdapter = new ArrayAdapter<Pair>(getContext(), android.R.layout.simple_spinner_item, listData);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCheckResult = view.findViewById(R.id.spinner_check_result);
        spinnerCheckResult.setAdapter(spinnerArrayAdapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("capture_photo_uri", capturePhotoUri);
    }

    @Override
    public void onClick(View v) {
        if (v == btnAddPhoto) {
            if (this.isUploading)
                return;
            else if (photos.size() >= MAX_PHOTOS)
                return;
            // Reached only when not uploading and below the photo limit; the menu items come from
            // onCreateContextMenu.
            this.getActivity().openContextMenu(v);
        } else if (v == btnUpload) {
            this.uploadPdiForm();
        } else if (v == btnScanOrder) {
            this.scanOrderNumber();
        }
    }

    /**
     * Passing true launches the multi-select image picker and false launches the system camera;
     * both report back through onActivityResult.
     */
    private void addNewPhoto(boolean pickFromLibrary) {
        if (this.isUploading) {
            Toast.makeText(this.getActivity(), R.string.msg_is_uploading_please_waiting, Toast.LENGTH_LONG).show();
            return;
        }
        if (photos.size() >= MAX_PHOTOS) {
            Toast.makeText(this.getActivity(), R.string.msg_photos_number_reach_max, Toast.LENGTH_LONG).show();
            return;
        }
        if (pickFromLibrary) {
            Intent intent = new Intent(getContext(), ImageSelectorActivity.class);
            // Only the remaining slots may be selected, e.g. 3 photos already held gives a limit
            // of 5.
            intent.putExtra("max_select_count", MAX_PHOTOS - photos.size());
            intent.putExtra("is_single", false);
            startActivityForResult(intent, IMAGE_LIBRARY_REQUEST);

        } else {
            // The Uri is created before launching so the camera writes there; onActivityResult
            // either adds it as a photo or deletes it.
            this.capturePhotoUri = PhotoHelper.INSTANCE.createImageUri(this.getActivity());
            Intent takePictureIntent = new Intent();
            takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
        }
    }

    /**
     * Asks for confirmation before discarding. The index comes from the holder's adapter position,
     * which can be -1 (RecyclerView.NO_POSITION), hence the range check.
     */
    private void removePhotoAt(final int index) {
        if (index > -1 && index < photos.size()) {
            if (this.isUploading)
                return;
            new AlertDialog.Builder(this.getActivity())
                    .setMessage(this.getString(R.string.msg_did_you_give_up_this_photo))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls recycle on the PhotoInfo before dropping it, then refreshes
                            // the whole grid.
                            PhotoInfo photoInfo = photos.get(index);
                            photoInfo.recycle();
                            photos.remove(index);
                            photoAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();

        }
    }

    private void previewPhotoAt(int index) {
        if (index > -1 && index < photos.size()) {
            if (this.isUploading)
                return;
            // Launched through the host activity with the Uri of the chosen photo.
            PreviewPhotoActivity.openActivity(this.getActivity(), photos.get(index).getUri(), PREVIEW_PHOTO_REQUEST);
        }
    }

    /**
     * Opens the barcode scanner in single-scan mode with manual entry allowed; the text returns
     * under SCAN_ORDER_REQUEST.
     */
    private void scanOrderNumber() {
        Intent intent = new Intent(this.getContext(), CaptureActivity.class);
        intent.putExtra("multi_scan", false);
        intent.putExtra("action_title", getString(R.string.order_number_or_vin));
        intent.putExtra("allow_manual_input", true);
        this.startActivityForResult(intent, SCAN_ORDER_REQUEST);
    }

    private void uploadPdiForm() {
        if (this.isUploading) {
            Toast.makeText(this.getActivity(), R.string.msg_is_uploading_please_waiting, Toast.LENGTH_LONG).show();
            return;
        }
        // Values are read on the UI thread and captured as finals, so the background task never
        // touches the views.
        final String orderNo = txbOrderNo.getText().toString();
        final String desc = txbDesc.getText().toString();
        // The selected Pair's key (1, 2 or 3) is sent as text.
        final String checkResult = ((Pair) spinnerCheckResult.getSelectedItem()).key.toString();
        if (orderNo.isEmpty()) {
            Toast.makeText(this.getActivity(), R.string.msg_need_order_number_or_vin, Toast.LENGTH_LONG).show();
            return;
        }
        // A description of only whitespace is rejected the same as an empty one.
        if (desc.trim().isEmpty()) {
            String message = String.format(getString(R.string.msg_problem_description_length_check), 5);
            Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG).show();
            return;
        }
        if (photos.size() <= 0) {
            Toast.makeText(this.getActivity(), R.string.msg_least_one_photo_upload, Toast.LENGTH_LONG).show();
            return;
        }
        // Setting the flag and disabling the button before the task starts keeps repeated taps
        // from sending the form twice.
        if (!this.isUploading) {
            this.isUploading = true;
            btnUpload.setText(getString(R.string.is_uploading));
            btnUpload.setEnabled(false);
            final Context context = this.getActivity();
            HttpTaskService taskService = new HttpTaskService();
            taskService.setBackgroundListener(new HttpTaskService.DoInBackgroundListener() {
                @Override
                public HttpResult doRunAction(EventObject event) {
                    // The photo Uris are gathered inside the background task from the shared list;
                    // the isUploading checks elsewhere keep the list from changing meanwhile.
                    Uri photoUris[] = new Uri[photos.size()];
                    for (int i = 0; i < photos.size(); i++) {
                        photoUris[i] = photos.get(i).getUri();
                    }
                    return RemoteHelper.uploadPdiFormAsync(context, orderNo, checkResult, desc, photoUris);
                }
            });
            taskService.setPostExecuteListener(new HttpTaskService.PostExecuteListener() {
                @Override
                public void postExecuteAction(EventObject event, HttpResult httpResult) {
                    // Cleared before onPostResult so the form becomes editable again whatever the
                    // outcome.
                    isUploading = false;
                    onPostResult(httpResult);
                }
            });
            // Single null argument; the work itself lives in the listeners set above.
            taskService.execute(new Object[]{null});
        }
    }

    /**
     * When the HTTP call succeeded, the server's JSON verdict is shown in a dialog; otherwise the
     * response message is shown as a toast.
     */
    private void onPostResult(HttpResult httpResult) {
        if (httpResult.isOk()) {
            try {
                JSONObject json = AppHelper.INSTANCE.parseJson(httpResult.getResponseMessage());
                if (json != null) {
                    // A resStatus of 1 means success: the title says so and pressing OK resets the
                    // form. Any other value shows the failed title and keeps the entries for
                    // resubmitting.
                    final int resStatus = json.getInt("resStatus");
                    new AlertDialog.Builder(this.getContext())
                            .setTitle(resStatus == 1 ? R.string.msg_success : R.string.failed)
                            .setMessage(json.getString("msg"))
                            .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (resStatus == 1) {
                                        for (PhotoInfo photoInfo: photos) {
                                            photoInfo.recycle();
                                        }
                                        photos.clear();
                                        photoAdapter.notifyDataSetChanged();
                                        txbOrderNo.setText(null);
                                        txbDesc.setText(null);
                                        // Back to the first item, key 1.
                                        spinnerCheckResult.setSelection(0);
                                    }
                                }
                            })
                            .create()
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this.getActivity(), httpResult.getResponseMessage(), Toast.LENGTH_LONG).show();
        // Runs on every path, including a parse error or a null json, so submitting is possible
        // again.
        btnUpload.setText(getString(R.string.button_submit));
        btnUpload.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_ORDER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanner returns an array; only the first entry is used.
                    String result[] = data.getStringArrayExtra("scan_result");
                    if (result != null && result.length > 0) {
                        String orderNumber = result[0];
                        // keep at most the 17 characters of a VIN
                        if (orderNumber.length() > 17)
                            orderNumber = orderNumber.substring(0, 17);
                        txbOrderNo.setText(orderNumber);
                    }
                }
                break;
            case TAKE_PHOTO_REQUEST:
                // On success below the limit the captured image becomes a photo; on cancel, or
                // when the list is already full, the Uri made in addNewPhoto is deleted and
                // forgotten.
                if (resultCode == Activity.RESULT_OK && photos.size() < MAX_PHOTOS) {
                    photos.add(new PhotoInfo(this.getContext(), capturePhotoUri, true));
                    photoAdapter.notifyDataSetChanged();
                } else if (capturePhotoUri != null) {
                    PhotoHelper.INSTANCE.deleteImageUri(this.getActivity(), capturePhotoUri);
                    this.capturePhotoUri = null;
                }
                break;
            case IMAGE_LIBRARY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Files are added in order until the list reaches MAX_PHOTOS; any further
                    // selections are dropped.
                    ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    for (String imageFile: images) {
                        Uri uri = Uri.fromFile(new File(imageFile));
                        if (photos.size() < MAX_PHOTOS) {
                            photos.add(new PhotoInfo(this.getContext(), uri, false));
                        } else
                            break;
                    }
                    photoAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == btnAddPhoto) {
            if (!this.isUploading) {
                // No items are added while an upload is running.
                menu.add(0, ID_MENU_CAPTURE_PHOTO, 1, R.string.menu_capture_photo);
                menu.add(0, ID_MENU_PICK_IMAGE, 1, R.string.menu_pick_image);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        item.getActionView();
        // Both menu ids route to addNewPhoto with the source flag; the superclass is called for
        // every item.
        switch (item.getItemId()) {
            case ID_MENU_CAPTURE_PHOTO:
                this.addNewPhoto(false);
                break;
            case ID_MENU_PICK_IMAGE:
                this.addNewPhoto(true);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Spinner entry: key is sent to the server and value is the label, since ArrayAdapter shows
     * toString().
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

    /**
     * Grid adapter that keeps no copy of the data; it reads owner.photos on each call, so it
     * relies on the fragment calling notifyDataSetChanged after every change.
     */
    private class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.PhotoViewHolder> {

        PdiFragment owner;
        LayoutInflater layoutInflater;

        public PhotoRecyclerViewAdapter(PdiFragment owner) {
            this.owner = owner;
            this.layoutInflater = LayoutInflater.from(owner.getContext());
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.layoutInflater.inflate(R.layout.list_photo_item, parent, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            // The range check skips a position that no longer matches the list.
            if (owner.photos != null && position > -1 && position < owner.photos.size()) {
                holder.imageView.setImageBitmap(owner.photos.get(position).getThumb());
            }

        }

        @Override
        public int getItemCount() {
            return owner.photos == null ? 0 : owner.photos.size();
        }

        /**
         * A tap on the image opens the preview and a tap on the close button asks to remove the
         * photo; both pass the holder's current adapter position.
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            ImageView imageView;
            Button btnClose;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_image);
                imageView.setOnClickListener(this);
                btnClose = itemView.findViewById(R.id.button_close);
                btnClose.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v == imageView) {
                    owner.previewPhotoAt(this.getAdapterPosition());
                } else if (v == btnClose) {
                    owner.removePhotoAt(this.getAdapterPosition());
                }
            }
        }
    }

}
