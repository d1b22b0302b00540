/*
 * Collects the final part of a driver's registration, which is four document photos and the
 * vehicle or service details that match the service flags read from activity.prefs. Each document
 * row sets currentDealPhotoType and opens a picker. The picked image comes back through
 * onActivityResult or the broadcast receiver to onGainPicture, which saves it to internal storage
 * and starts an upload task. The URL the server returns is stored in mImageMap and previewed with
 * Glide. The submit button requires all four URLs and the per-service fields, then starts
 * TaskRegister. It posts everything with values read from prefs and, once the server answers OK,
 * removes register1, register2 and this fragment from ActivityMain. All tasks share one
 * mProgressDialog field.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.MD5;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;
import com.yancy.imageselector.ImageSelectorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment whose state lives only in its fields. The picked file names, the uploaded URLs in
 * mImageMap, the chosen car type and currentDealPhotoType all last only as long as the fragment
 * instance does.
 */
public class Register3 extends Fragment {

    private final static int REQUEST_CODE_TAKE_PHOTO = 202;
    private final static int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
    /**
     * The request code passed to startActivityForResult by all four document rows;
     * onActivityResult only hands results with this code on to onGainPicture.
     */
    private final static int REQUEST_IMAGE = 1001;

    /**
     * Cast from getActivity() in onCreate, so this fragment can only be hosted by ActivityMain;
     * prefs, decodeSampledBitmap, removeFragment and registerAfter are all reached through it.
     */
    private ActivityMain activity;

    /**
     * Names of files in the app's private storage, set by onGainPicture and reopened by
     * onCreateView to restore previews when the view is rebuilt; they are not the uploaded URLs.
     */
    private String imageYYZName;
    private String imageJiashizhengName;
    private String imageXingshizhengName;
    private String imageIdCardName;
    private String imageIdCardNamefm;

    private ImageView ivJiashizheng;
    private ImageView ivXingshizheng;
    private ImageView ivIdCard;
    private ImageView ivIdCardfm;

    /**
     * Holds the server-side image URLs keyed by "register_jiashizheng_image",
     * "register_xingshizheng_image", "register_idcard_image" and "register_idcard_imageFM". The
     * upload tasks fill it, the submit click checks it for empties, and TaskRegister sends its
     * values.
     */
    private Map<String, String> mImageMap; //图片

    private Button btnSetPhoto;
    private Button btnEnterAndUpload;

    /**
     * Each task field keeps at most one running instance; starting a new one cancels the old, and
     * onDestroy cancels what is left.
     */
    private TaskRegister mTaskRegister;
    private TaskUploadImage mTaskUploadImage;  //照片上传
    private TaskUploadImageSokect mTaskUploadImageSokect;//图片上传

    private LinearLayout chexingLayout;            //车型
    private RelativeLayout shushiLayout;           //车型 舒适
    private RelativeLayout shangwuLayout;          //车型 商务
    private RelativeLayout haohuaLayout;           //车型 豪华
    private RelativeLayout jialingLayout;          //驾龄
    private RelativeLayout xingshizhengLayout;     // 上传行驶证
    private RelativeLayout jiashizhengLayout;      // 上传驾证
    private RelativeLayout carCodeLayout;          //车牌号
    private RelativeLayout yyzLayout;              //运营号
    private RelativeLayout chuzucheCompanyLayout;  //租车公司名称
    private RelativeLayout idCardLayout;         //身份证选择
    private RelativeLayout idCardLayout2;        //身份证选择背面

    /**
     * One dialog shared by every task: onProgressUpdate shows it and onPostExecute dismisses and
     * clears it, so overlapping tasks overwrite each other's reference.
     */
    private ProgressDialog mProgressDialog;

    private ViewEditText et_yyz_number;           //运营号输入框
    private ViewEditText et_plate_number;        //车牌号输入框
    private ViewEditText et_company;              //租车公司输入框
    private ViewEditText et_jialing;             //驾龄

    /**
     * 车型选择
     */
    private ImageView shushiSelect;
    private ImageView shangwuSelect;
    private ImageView haohuaSelect;
    private TextView shushi;
    private TextView shangwu;
    private TextView haohua;
    /**
     * Starts as the SHUSHI value and is only ever set to one of the three enum values by the
     * car-type handlers, so the empty check on submit passes unless the enum yields an empty
     * string.
     */
    private String carTypeId = CommEnum.CarType.SHUSHI.getVaule(); //车型

    /**
     * 图片选择返回类型(1=驾证  2=行驶证  3= 身份证 正面 4= 身份证 反面 )
     */
    public int currentDealPhotoType;

    /**
     * Registers the one receiver for four actions before any view exists, so broadcasts can arrive
     * while the picker activity is in front; onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails with ClassCastException if hosted by any other activity.
        activity = (ActivityMain) getActivity();
        activity.registerReceiver(receiver, new IntentFilter("evdevik_driver.activity.action_picture_register_jiashizheng"));
        activity.registerReceiver(receiver, new IntentFilter("evdevik_driver.activity.action_picture_register_xingshizheng"));
        activity.registerReceiver(receiver, new IntentFilter("evdevik_driver.activity.action_picture_register_idcard"));
        activity.registerReceiver(receiver, new IntentFilter("evdevik_driver.activity.action_picture_register_profile"));
        // Created once per fragment instance, so URLs survive view recreation but not fragment
        // recreation.
        mImageMap = new HashMap<>();
    }

    /**
     * Builds the view, restores any locally saved photo previews, and wires every click handler;
     * initElement then reveals the sections the enabled services need.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.register_3, container, false);
        ivJiashizheng = (ImageView) layout.findViewById(R.id.ivJiashizheng);
        ivXingshizheng = (ImageView) layout.findViewById(R.id.ivXingshizheng);
        ivIdCard = (ImageView) layout.findViewById(R.id.ivIdCard);
        ivIdCardfm = (ImageView) layout.findViewById(R.id.ivIdCard2);

        // Each bitmap stays null unless a file name is set and the file decodes, and a null bitmap
        // leaves the layout's default image in place.
        Bitmap bitmapPortraitJiashizheng = null;
        Bitmap bitmapPortraitXingshizheng = null;
        Bitmap bitmapPortraitIdcard = null;
        Bitmap bitmapPortraitIdcardfm = null;
        log("imageJiashizhengName===" + imageJiashizhengName);
        log("imageXingshizhengName===" + imageXingshizhengName);
        // The name is null until a photo of this type has been picked; a missing file only prints
        // a stack trace, and decodeStream returns null for undecodable data, which the checks
        // below skip.
        if (imageJiashizhengName != null) {
            try {
                bitmapPortraitJiashizheng = BitmapFactory.decodeStream(activity.openFileInput(imageJiashizhengName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (imageXingshizhengName != null) {
            try {
                bitmapPortraitXingshizheng = BitmapFactory.decodeStream(activity.openFileInput(imageXingshizhengName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (imageIdCardName != null) {
            try {
                bitmapPortraitIdcard = BitmapFactory.decodeStream(activity.openFileInput(imageIdCardName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (imageIdCardNamefm != null) {
            try {
                bitmapPortraitIdcardfm = BitmapFactory.decodeStream(activity.openFileInput(imageIdCardNamefm));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Previews are applied only after all four decodes, so a failed decode for one type does
        // not affect the others.
        if (bitmapPortraitJiashizheng != null) {
            ivJiashizheng.setImageBitmap(bitmapPortraitJiashizheng);
        }
        if (bitmapPortraitXingshizheng != null) {
            ivXingshizheng.setImageBitmap(bitmapPortraitXingshizheng);
        }
        if (bitmapPortraitIdcard != null) {
            ivIdCard.setImageBitmap(bitmapPortraitIdcard);
        }
        if (bitmapPortraitIdcardfm != null) {
            ivIdCardfm.setImageBitmap(bitmapPortraitIdcardfm);
        }
        chexingLayout = (LinearLayout) layout.findViewById(R.id.chexingLayout);
        // The photo button opens ActivityPictureChoice and passes the profile action as
        // "ReceiverCode"; that is the only action the receiver below handles.
        btnSetPhoto = (Button) layout.findViewById(R.id.btn_take_photo);
        btnSetPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, ActivityPictureChoice.class).putExtra("ReceiverCode", "evdevik_driver.activity.action_picture_register_profile"));
            }
        });
        // Validates in a fixed order and stops at the first problem with a single toast. The four
        // photo URLs are checked first, in the order ID front, ID back, driving licence, vehicle
        // licence, and the per-service fields after them. For example, with zhuanche on, all
        // photos uploaded and an empty plate field, the click shows the plate toast and returns
        // without starting TaskRegister.
        btnEnterAndUpload = (Button) layout.findViewById(R.id.btn_enter_and_upload);
        btnEnterAndUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reread on each click rather than cached, so the checks always follow the current
                // prefs; initElement and TaskRegister read the same four keys.
                boolean openZhuanche = activity.prefs.getBoolean("register_open_zhuanche", false);
                boolean openChuzuche = activity.prefs.getBoolean("register_open_chuzuche", false);
                boolean openPinche = activity.prefs.getBoolean("register_open_pinche", false);
                boolean openDaijia = activity.prefs.getBoolean("register_open_daijia", false);

                // The uploaded pictures' URLs; the fields keep the local file names onCreateView opens
                String imageXingshizhengName = mImageMap.get("register_xingshizheng_image");
                String imageJiashizhengName = mImageMap.get("register_jiashizheng_image");
                String imageIdCardName = mImageMap.get("register_idcard_image");
                String imageIdCardNamefm = mImageMap.get("register_idcard_imageFM");
                // TextUtils.isEmpty treats a missing map entry (null) and an empty URL the same,
                // so a photo that was picked but never uploaded still blocks submission.
                if (TextUtils.isEmpty(imageIdCardName)) {
                    Utils.toast(activity, "请设置身份证正面照片！", Toast.LENGTH_LONG);
                } else if (TextUtils.isEmpty(imageIdCardNamefm)) {
                    Utils.toast(activity, "请设置身份证反面照片！", Toast.LENGTH_LONG);
                } else if (TextUtils.isEmpty(imageJiashizhengName)) {
                    Utils.toast(activity, "请设置驾驶证照片！", Toast.LENGTH_LONG);
                } else if (TextUtils.isEmpty(imageXingshizhengName)) {
                    Utils.toast(activity, "请设置行驶证照片！", Toast.LENGTH_LONG);
                } else {
                    // Each enabled service adds its own required fields. Services that share the
                    // plate number each check it, so with several services on, the plate check
                    // simply repeats.
                    if (openZhuanche) {
                        if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
                            Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
                            return;
                        }
                        if (TextUtils.isEmpty(carTypeId)) {
                            Utils.toast(activity, "请设置车型！", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    if (openChuzuche) {
                        if (TextUtils.isEmpty(et_yyz_number.getText().toString())) {
                            Utils.toast(activity, "请设置运营资格证号！", Toast.LENGTH_LONG);
                            return;
                        }
                        if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
                            Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    if (openPinche) {
                        if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
                            Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    if (openDaijia) {
                        if (TextUtils.isEmpty(et_jialing.getText().toString())) {
                            Utils.toast(activity, "请设置驾龄！", Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    // Cancels any earlier registration still running, so at most one request is in
                    // flight from this fragment.
                    if (mTaskRegister != null) {
                        mTaskRegister.cancel(true);
                        mTaskRegister = null;
                    }
                    mTaskRegister = new TaskRegister();
                    mTaskRegister.execute();
                }
            }
        });

        // The layouts and inputs are looked up after the photo and submit wiring. The submit
        // handler only reads et_* when clicked, by which time these assignments have run.
        shushiLayout = (RelativeLayout) layout.findViewById(R.id.shushiLayout);
        shangwuLayout = (RelativeLayout) layout.findViewById(R.id.shangwuLayout);
        haohuaLayout = (RelativeLayout) layout.findViewById(R.id.haohuaLayout);
        jialingLayout = (RelativeLayout) layout.findViewById(R.id.jialingLayout);
        chuzucheCompanyLayout = (RelativeLayout) layout.findViewById(R.id.chuzucheCompanyLayout);
        xingshizhengLayout = (RelativeLayout) layout.findViewById(R.id.xingshizhengLayout);
        carCodeLayout = (RelativeLayout) layout.findViewById(R.id.carCodeLayout);
        jiashizhengLayout = (RelativeLayout) layout.findViewById(R.id.jiashizhengLayout);
        idCardLayout = (RelativeLayout) layout.findViewById(R.id.idCardLayout);
        idCardLayout2 = (RelativeLayout) layout.findViewById(R.id.idCardLayout2);
        yyzLayout = (RelativeLayout) layout.findViewById(R.id.yyzLayout);
        shushiSelect = (ImageView) layout.findViewById(R.id.shushiSelect);
        shangwuSelect = (ImageView) layout.findViewById(R.id.shangwuSelect);
        haohuaSelect = (ImageView) layout.findViewById(R.id.haohuaSelect);
        shushi = (TextView) layout.findViewById(R.id.shushi);
        shangwu = (TextView) layout.findViewById(R.id.shangwu);
        haohua = (TextView) layout.findViewById(R.id.haohua);
        et_plate_number = (ViewEditText) layout.findViewById(R.id.et_plate_number);
        et_company = (ViewEditText) layout.findViewById(R.id.et_company);
        et_jialing = (ViewEditText) layout.findViewById(R.id.et_jialing);
        et_yyz_number = (ViewEditText) layout.findViewById(R.id.et_yyz_number);


        // The three car-type handlers keep exactly one selection visible. Each sets carTypeId,
        // shows only its own tick, and gives only its own label the "normal" colour while the
        // other two get the layout background.
        shushiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carTypeId = CommEnum.CarType.SHUSHI.getVaule();
                shushiSelect.setVisibility(View.VISIBLE);
                shangwuSelect.setVisibility(View.INVISIBLE);
                haohuaSelect.setVisibility(View.INVISIBLE);
                shushi.setBackgroundColor(getResources().getColor(R.color.normal));
                shangwu.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
                haohua.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
            }
        });

        shangwuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carTypeId = CommEnum.CarType.SHANGWU.getVaule();
                shushiSelect.setVisibility(View.INVISIBLE);
                shangwuSelect.setVisibility(View.VISIBLE);
                haohuaSelect.setVisibility(View.INVISIBLE);
                shushi.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
                shangwu.setBackgroundColor(getResources().getColor(R.color.normal));
                haohua.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
            }
        });

        haohuaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carTypeId = CommEnum.CarType.HAOHUA.getVaule();
                shushiSelect.setVisibility(View.INVISIBLE);
                shangwuSelect.setVisibility(View.INVISIBLE);
                haohuaSelect.setVisibility(View.VISIBLE);
                shushi.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
                shangwu.setBackgroundColor(getResources().getColor(R.color.layout_bg_color));
                haohua.setBackgroundColor(getResources().getColor(R.color.normal));
            }
        });


        // The four document rows differ only in the currentDealPhotoType they set (1 to 4). That
        // field is the only link between the tap and the later result, so it must be set before
        // the picker starts.
        jiashizhengLayout.setOnClickListener(new View.OnClickListener() { //驾证
            @Override
            public void onClick(View v) {
                currentDealPhotoType = 1;
                Intent intent = new Intent(activity, ImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                // The picker is allowed up to nine images in mode 0, but onGainPicture only ever
                // uses the first path of the returned list.
                intent.putExtra("max_select_count", 9);
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });

        xingshizhengLayout.setOnClickListener(new View.OnClickListener() { //行驶证
            @Override
            public void onClick(View v) {
                currentDealPhotoType = 2;
                Intent intent = new Intent(activity, ImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 9);
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });


        idCardLayout.setOnClickListener(new View.OnClickListener() { //身份证正面
            @Override
            public void onClick(View v) {
                currentDealPhotoType = 3;
                Intent intent = new Intent(activity, ImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 9);
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });
        idCardLayout2.setOnClickListener(new View.OnClickListener() { //身份证反面
            @Override
            public void onClick(View v) {
                currentDealPhotoType = 4;
                Intent intent = new Intent(activity, ImageSelectorActivity.class);
                intent.putExtra("show_camera", true);
                intent.putExtra("max_select_count", 9);
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        });


        // Must run after the findViewById calls above, since it toggles the visibility of those
        // layouts.
        initElement();
        return layout;
    }

    /**
     * Dismisses the dialog before cancelling the tasks. A cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so its UI code does not run after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskRegister != null) {
            mTaskRegister.cancel(true);
            mTaskRegister = null;
        }
        if (mTaskUploadImage != null) {
            mTaskUploadImage.cancel(true);
            mTaskUploadImage = null;
        }
        // A single unregister call for the receiver that onCreate registered four times.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Receives every action registered in onCreate but acts only on the profile action; the other
     * three are logged and otherwise ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(" + intent + ")");

            String action = intent.getAction();
            // getAction() can be null for a broadcast without one, in which case this equals call
            // throws.
            if (action.equals("evdevik_driver.activity.action_picture_register_profile")) {

                onGainPicture(intent);

            }


        }
    };


    //选取控制
    public void onGainPicture(Intent data) {
        // Turns a picker result into a saved file and an upload. A null Intent, such as a
        // cancelled picker, does nothing. The saved file is then uploaded under the type held in
        // currentDealPhotoType at the moment the result arrives.
        log("onActivityResult(" + data + ")");
        if (data != null) {
            // A non-null "select_result" list means the ImageSelectorActivity path was taken; when
            // it is absent, the bitmap is read from the "data" extra instead.
            List<String> resut = data.getStringArrayListExtra("select_result");

            // With a list, only resut.get(0) is decoded, through ActivityMain.decodeSampledBitmap
            // with 200 and 200. An empty list would throw IndexOutOfBoundsException, which nothing
            // here catches.
            Bitmap bm = resut == null ? data.getParcelableExtra("data") : ((ActivityMain) getActivity()).decodeSampledBitmap(200, 200, resut.get(0));
            log("bm:" + bm);
            if (bm != null) {
                FileOutputStream fos = null;
                try {
                    // All four photo types write the same file, so each pick overwrites the bytes
                    // saved by the previous one. The upload task reads the file by this name,
                    // which is why the upload is started immediately after writing it.
                    String tempImage = "yyz.png";
                    fos = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
                    // PNG is lossless, so Bitmap.compress ignores the quality argument of 50. When
                    // compress returns false, no field is updated and no upload starts.
                    boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 50, fos);
                    log("保存到内部存储：" + compressRs);
                    if (compressRs) {
                        if (currentDealPhotoType == 1) { //驾证
                            imageJiashizhengName = tempImage;
                            // Each branch cancels the previous upload before starting a new one.
                            // TaskUploadImage receives the photo type at construction and the file
                            // name as its only parameter.
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                            mTaskUploadImage = new TaskUploadImage(1);
                            mTaskUploadImage.execute(imageJiashizhengName);
                        } else if (currentDealPhotoType == 2) { //行驶证
                            imageXingshizhengName = tempImage;
                            // Only the vehicle-licence file name is also written to prefs, with a
                            // synchronous commit on the calling thread.
                            activity.prefs.edit().putString("register_xingshizheng_image", imageXingshizhengName).commit();
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                            mTaskUploadImage = new TaskUploadImage(2);
                            mTaskUploadImage.execute(imageXingshizhengName);
                        } else if (currentDealPhotoType == 3) { //身份证 正面
                            imageIdCardName = tempImage;
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                            mTaskUploadImage = new TaskUploadImage(3);
                            mTaskUploadImage.execute(imageIdCardName);
                        } else if (currentDealPhotoType == 4) {  //身份证 反面
                            imageIdCardNamefm = tempImage;
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                            mTaskUploadImage = new TaskUploadImage(4);
                            mTaskUploadImage.execute(imageIdCardNamefm);
                        }
                    }

                    // The stream is closed on the normal path here and in the catch block on
                    // failure. Because the catch catches Exception, any failure after
                    // openFileOutput still closes fos.
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every message, including routine traces, is logged at error level under the "Register3" tag.
     */
    private void log(String msg) {
        Log.e("Register3", msg);
    }

    /**
     * Only ever makes sections VISIBLE, never hides them. Whatever the layout file hides by
     * default stays hidden unless a flag is true. For example, zhuanche alone shows the car-type
     * and plate rows, and chuzuche adds the operating-licence row.
     */
    public void initElement() {
        boolean openZhuanche = activity.prefs.getBoolean("register_open_zhuanche", false);
        boolean openChuzuche = activity.prefs.getBoolean("register_open_chuzuche", false);
        boolean openPinche = activity.prefs.getBoolean("register_open_pinche", false);
        boolean openDaijia = activity.prefs.getBoolean("register_open_daijia", false);
        log("openZhuanche==" + openZhuanche);
        log("openChuzuche==" + openChuzuche);
        if (openZhuanche) {
            chexingLayout.setVisibility(View.VISIBLE);
            carCodeLayout.setVisibility(View.VISIBLE);
        }
        if (openChuzuche) {
            carCodeLayout.setVisibility(View.VISIBLE);
            yyzLayout.setVisibility(View.VISIBLE);
        }
        if (openPinche) {
            carCodeLayout.setVisibility(View.VISIBLE);
        }
        if (openDaijia) {
            jialingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes only REQUEST_IMAGE results to onGainPicture, whatever the resultCode, so a cancelled
     * picker arrives with null data and is dropped there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) onGainPicture(data);
    }

    /**
     * Uploads one saved picture as base64 in a form post and records the returned URL for the
     * photo type. The type is fixed at construction, so the map key stays correct even if
     * currentDealPhotoType changes while the task runs.
     */
    private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
        /**
         * Stays 0 when the no-argument constructor is used, and 0 matches none of the map branches
         * in onPostExecute.
         */
        int photoType = 0; //photoType 1=驾证 2=行驶证 3=身份证 正面 4= 身份证 反面

        public TaskUploadImage() {

        }

        public TaskUploadImage(int photoType) {
            Log.d("TAG", "开始文件" + photoType);
            this.photoType = photoType;
        }

        /**
         * Runs off the UI thread. The network check comes first so the offline case returns the
         * same JSON shape as a real reply, and onPostExecute can handle both alike.
         */
        protected JSONObject doInBackground(String... params) {
            JSONObject result = null;
            if (!Utils.isNetworkAvailable(activity)) {
                result = Utils.getNetworkErrorJson();
            } else {
                // publishProgress moves the dialog creation onto the UI thread through
                // onProgressUpdate, which is why the dialog appears only once the network check
                // has passed.
                publishProgress(1);
                String urlStr = "https://erp.driver-service.example/taxi_driver/";
                urlStr += "uploadPic.faces";
                log(urlStr);
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("type", "p"));
                // params[0] is a file name in private storage, "yyz.png" from onGainPicture, and
                // it is handed to Utils to read and encode; the form field "type" is sent as "p".
                String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);

                pairs.add(new BasicNameValuePair("strbase64", imageStr));
                result = Utils.doHttpPost(activity, urlStr, pairs);
            }
            return result;
        }

        /**
         * The dialog is cancelable. Cancelling it cancels this task and clears the field, which
         * suppresses onPostExecute, so the URL is never stored and the photo check on submit will
         * still fail.
         */
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "刚刚得到正在上传，请稍候…",
                    false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskUploadImage != null) {
                                mTaskUploadImage.cancel(true);
                                mTaskUploadImage = null;
                            }
                        }
                    });
        }

        /**
         * Reads "Result": empty or "server_error" shows the server-error toast, "network_error"
         * shows the network toast, and "OK" stores and previews the URL. Any other value shows the
         * generic failure toast. A missing "Result" key leaves resultCode null and falls into the
         * server-error branch.
         */
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                String registerPortraitImageURL = null;
                try {
                    registerPortraitImageURL = result.getString("Msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // "Msg" holds the server's image reference, and Utils.getImageUrl turns it into
                // the URL that is stored and loaded.
                String url = Utils.getImageUrl(registerPortraitImageURL);
                // The map key comes from the task's photoType, but the preview target below comes
                // from currentDealPhotoType as it is when the task finishes. With one upload at a
                // time the two match, since each pick sets the field before its upload starts.
                if (photoType == 1) { //保存URL 到 HashMap
                    mImageMap.put("register_jiashizheng_image", url);
                } else if (photoType == 2) {
                    mImageMap.put("register_xingshizheng_image", url);
                } else if (photoType == 3) {
                    mImageMap.put("register_idcard_image", url);
                } else if (photoType == 4) {
                    mImageMap.put("register_idcard_imageFM", url);
                }
                //photoType 1=驾证  2=行驶证  3= 身份证 正面 4= 身份证 反面
                if (currentDealPhotoType == 1) {
                    Glide.with(activity)
                            .load(url)
                            .centerCrop()
                            .into(ivJiashizheng);
                } else if (currentDealPhotoType == 2) {
                    Glide.with(activity)
                            .load(url)
                            .centerCrop()
                            .into(ivXingshizheng);
                } else if (currentDealPhotoType == 3) { //身份证 正面
                    Glide.with(activity)
                            .load(url)
                            .centerCrop()
                            .into(ivIdCard);
                } else if (currentDealPhotoType == 4) {  //身份证 反面
                    Glide.with(activity)
                            .load(url)
                            .centerCrop()
                            .into(ivIdCardfm);
                }
                // The success toast is shown for every OK reply, including one whose photoType
                // matched no map branch.
                Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
            } else {
                // Any Result other than the three codes above, for example a server-side rejection
                // string, ends here without changing mImageMap.
                Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * An alternative uploader that sends the file at path params[0] through
     * Utils.uploadFromBySocket and pulls a JSON object out of the raw reply text; its result goes
     * into mImageMap under currentDealPhotoType.
     */
    private class TaskUploadImageSokect extends AsyncTask<String, Integer, String> {


        protected String doInBackground(String... params) {
            // "Err" doubles as the offline result and the IOException result, and onPostExecute
            // treats it the same as an empty reply.
            String result = "Err";
            if (Utils.isNetworkAvailable(activity)) {
                publishProgress(1);
                String urlStr = "http://203.0.113.10:3339/taxi_driver/";
                urlStr += "UploadFileServlet";
                log(urlStr);
                String imageStr = params[0];
                log("imageStr:" + imageStr);
                // The form carries a single fixed "0"→"0" entry. The current time in milliseconds,
                // as a string, goes to uploadFromBySocket as the argument before the file.
                Map<String, String> formParams = new HashMap<String, String>();
                formParams.put("0", "0");
                try {
                    File file = new File(params[0]);
                    result = Utils.uploadFromBySocket(formParams, System.currentTimeMillis() + "", file, file.getName(), urlStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("XXW", "e--->" + e.toString());
                }
            }
            return result;
        }

        /**
         * Shares mProgressDialog with the other tasks. Cancelling it cancels and clears only
         * mTaskUploadImageSokect.
         */
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…",
                    false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskUploadImageSokect != null) {
                                mTaskUploadImageSokect.cancel(true);
                                mTaskUploadImageSokect = null;
                            }
                        }
                    });
        }

        /**
         * Failure is decided by the raw string, not by a status code: empty or "Err" means
         * failure. Any other text is scanned for JSON objects.
         */
        protected void onPostExecute(String result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (TextUtils.isEmpty(result) || "Err".equals(result)) {
                Utils.toast(activity, "图片上传失败！", Toast.LENGTH_LONG);
            } else {
                // find() scans line by line, because '.' does not match line breaks. Only lines
                // containing '{' can match, and a match runs from the start of the line, so text
                // before the brace is kept. For the reply {"Msg":"a.png"}, the group is the whole
                // string, it parses, and "a.png" is stored.
                String reg = ".*(?<=\\{).*(?=(\\}|$))";//正则对大括号及大括号内的内容进行匹配
                Pattern p = Pattern.compile(reg);
                Matcher m = p.matcher(result);
                // Each match is handled on its own, so a reply holding several brace lines stores
                // and toasts once per line, and the last parsed "Msg" wins in the map.
                while (m.find()) {
                    log("result:" + m.group());
                    if (!TextUtils.isEmpty(m.group())) {
                        try {
                            // A group that is not valid JSON, such as one with leading text before
                            // the brace, throws JSONException and shows the failure toast instead.
                            JSONObject json = new JSONObject(m.group());
                            if (json.has("Msg")) {
                                String msg = json.getString("Msg");
                                SharedPreferences.Editor edit = activity.prefs.edit();
                                //photoType 1=驾证  2=行驶证  3= 身份证 正面 4= 身份证 反面
                                if (currentDealPhotoType == 1) {
                                    // The key is chosen by currentDealPhotoType at completion
                                    // time, as this task carries no type of its own.
                                    mImageMap.put("register_jiashizheng_image", msg); //保存URL
                                } else if (currentDealPhotoType == 2) {
                                    mImageMap.put("register_xingshizheng_image", msg); //保存URL
                                } else if (currentDealPhotoType == 3) { //身份证 正面
                                    mImageMap.put("register_idcard_image", msg);
                                } else if (currentDealPhotoType == 4) {  //身份证 反面
                                    mImageMap.put("register_idcard_imageFM", msg);
                                }
                                edit.commit();
                                log("result:" + msg);
                            } else {
                                Utils.toast(activity, "图片上传失败！", Toast.LENGTH_LONG);
                            }
                            Utils.toast(activity, "图片上传成功！", Toast.LENGTH_LONG);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.toast(activity, "图片上传失败！", Toast.LENGTH_LONG);
                        }
                    } else {
                        Utils.toast(activity, "图片上传失败！", Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    /**
     * Sends the full registration in one form post and, on an OK reply, leaves the registration
     * flow. Services flags, account data from prefs and the URLs from mImageMap all go into the
     * same request.
     */
    private class TaskRegister extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            if (!Utils.isNetworkAvailable(activity)) {
                result = Utils.getNetworkErrorJson();
            } else {
                publishProgress(1);
                // The flags are read again here, so the optional fields sent below follow the same
                // prefs the submit checks used, provided they did not change in between.
                boolean openZhuanche = activity.prefs.getBoolean("register_open_zhuanche", false);
                boolean openChuzuche = activity.prefs.getBoolean("register_open_chuzuche", false);
                boolean openPinche = activity.prefs.getBoolean("register_open_pinche", false);
                boolean openDaijia = activity.prefs.getBoolean("register_open_daijia", false);
                // Account fields come from prefs with "" as default. A key that was never saved is
                // sent as an empty value rather than left out.
                String register_phone_num = activity.prefs.getString("register_phone_num", "");
                String register_pwd = activity.prefs.getString("register_pwd", "");
                String register_name = activity.prefs.getString("register_name", "");
                // The EditText contents are read inside doInBackground, i.e. at the moment the
                // task runs rather than at click time.
                String register_yyz_number = et_yyz_number.getText().toString();
                String register_plate_number = et_plate_number.getText().toString();
                String register_chuzuche_company = et_company.getText().toString();
                String register_et_jialing = et_jialing.getText().toString();
                String register_id_number = activity.prefs.getString("register_id_number", "");
                String register_portrait_image_url = activity.prefs.getString("register_portrait_image_url", "");
                // Values can be null if an entry is missing, and they are passed to
                // BasicNameValuePair as they are.
                String register_xingshizheng_image_url = mImageMap.get("register_xingshizheng_image");
                String register_jiashizheng_image_url = mImageMap.get("register_jiashizheng_image");
                String register_idcard_image_url = mImageMap.get("register_idcard_image");
                String register_idcard_image_url2 = mImageMap.get("register_idcard_imageFM");

                log("register_portrait_image_url:" + register_portrait_image_url);
                log("register_xingshizheng_image_url:" + register_xingshizheng_image_url);
                log("register_jiashizheng_image_url:" + register_jiashizheng_image_url);
                log("register_idcard_image_url:" + register_idcard_image_url);
                log("register_idcard_image_url2:" + register_idcard_image_url2);

                String urlStr = "https://erp.driver-service.example/taxi_driver/";
                urlStr += "register.faces";
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("phoneNum", register_phone_num));
                // The password is replaced by MD5.makeMD5Str's result before it goes into the pair
                // list; the stored pref value is left unchanged.
                register_pwd = MD5.makeMD5Str(register_pwd);
                pairs.add(new BasicNameValuePair("pwd", register_pwd));
                pairs.add(new BasicNameValuePair("userName", register_name));
                pairs.add(new BasicNameValuePair("identityCard", register_id_number));
                // The booleans are sent as the strings "true" or "false" through string
                // concatenation.
                pairs.add(new BasicNameValuePair("zcService", openZhuanche + ""));
                pairs.add(new BasicNameValuePair("czService", openChuzuche + ""));
                pairs.add(new BasicNameValuePair("pcService", openPinche + ""));
                pairs.add(new BasicNameValuePair("djService", openDaijia + ""));
                pairs.add(new BasicNameValuePair("driverImgName", register_portrait_image_url));
                pairs.add(new BasicNameValuePair("xingshizhengImgName", register_xingshizheng_image_url));
                pairs.add(new BasicNameValuePair("jiashizhengImgName", register_jiashizheng_image_url));
                pairs.add(new BasicNameValuePair("idcardImgName", register_idcard_image_url));
                pairs.add(new BasicNameValuePair("idcardImgFmName", register_idcard_image_url2));
                // "carNumber" is appended once for each enabled service among zhuanche, chuzuche
                // and pinche. With zhuanche and pinche both on, the body carries two carNumber
                // pairs with the same value.
                if (openZhuanche) {
                    pairs.add(new BasicNameValuePair("carTypeId", carTypeId));
                    pairs.add(new BasicNameValuePair("carNumber", register_plate_number));
                }
                if (openChuzuche) {
                    pairs.add(new BasicNameValuePair("permitNumber", register_yyz_number));
                    pairs.add(new BasicNameValuePair("companyName", register_chuzuche_company));
                    pairs.add(new BasicNameValuePair("carNumber", register_plate_number));
                }
                if (openPinche) {
                    pairs.add(new BasicNameValuePair("carNumber", register_plate_number));
                }
                if (openDaijia) {
                    pairs.add(new BasicNameValuePair("jialing", register_et_jialing));
                }
                // companyId, cityParameterId and brand are optional. Each is added only when its
                // pref holds a non-empty string.
                String companyId = activity.prefs.getString("register_company_id", "");
                if (!TextUtils.isEmpty(companyId)) {
                    pairs.add(new BasicNameValuePair("companyId", companyId));
                }
                String cityParameterId = activity.prefs.getString("register_city_id", "");
                if (!TextUtils.isEmpty(cityParameterId)) {
                    pairs.add(new BasicNameValuePair("cityParameterId", cityParameterId));
                }
                String brand = activity.prefs.getString("car_brand", ""); //车品牌

                if (!TextUtils.isEmpty(brand)) {
                    pairs.add(new BasicNameValuePair("brand", brand));
                }

                // Utils.doHttpPost's JSONObject becomes onPostExecute's input unchanged.
                result = Utils.doHttpPost(activity, urlStr, pairs);
            }
            return result;
        }

        /**
         * The cancel listener cancels the task but leaves mTaskRegister set; the next submit click
         * or onDestroy cancels and replaces it.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在注册，请稍候…",
                    false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskRegister != null) {
                                mTaskRegister.cancel(true);
                            }
                        }
                    });
        }

        /**
         * Uses the same Result dispatch as the image upload. On "OK" it decides between staying on
         * the page with the server message and leaving the flow.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            Log.d("XXW", "Register3--->" + result);
            // A missing "Result" leaves resultCode null, which takes the server-error branch
            // below.
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                Log.d("XXW", "Register3--->" + resultCode);
                try {
                    // "Msg" must be a JSON object here. If it is a plain string, getJSONObject
                    // throws, the catch swallows it, and the code still reaches the navigation
                    // below without any toast.
                    JSONObject msgObject = result.getJSONObject("Msg");
                    Log.d("XXW", "Register3--->" + msgObject.getString("code"));
                    // Only code "0" combined with one of the two exact "already registered"
                    // messages, for the ID number or the plate number, keeps the user on this
                    // page. The early return skips the navigation below.
                    if (msgObject != null && msgObject.getString("code").equals("0")) {
                        Log.d("XXW", "Register3--->ture");
                        if (msgObject.getString("msg").equals("该身份证号码已注册") || msgObject.getString("msg").equals("该车牌号码已注册")) {
                            Log.d("XXW", "Register3--->" + msgObject.getString("msg"));
                            Utils.toast(activity, msgObject.getString("msg"), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    // Any non-empty "Msg" that got past the duplicate check counts as success and
                    // shows the waiting-for-review toast.
                    if (!TextUtils.isEmpty(result.getString("Msg"))) {
                        Utils.toast(activity, "注册成功，请等待审核！", Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after any OK reply that was not a duplicate, including when parsing failed
                // above. It removes both earlier steps and this fragment before handing control to
                // ActivityMain.registerAfter.
                activity.removeFragment(activity.register1);
                activity.removeFragment(activity.register2);
                activity.removeFragment(Register3.this);
                activity.registerAfter();
            } else {
                // For any unrecognised Result, the raw code string itself is shown to the user.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
}
