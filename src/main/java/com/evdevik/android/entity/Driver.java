/*
 * Holds one driver's profile, vehicle details, service flags and counters as a mutable bean. It is
 * filled either field by field through setters or in one pass from a JSON object by the second
 * constructor. The JSON constructor reads only the keys it lists, leaves absent keys at their
 * defaults, and stops at the first value it cannot read. Several fields are never read from JSON
 * and change only through their setters. The primitive flags are also exposed through boxed
 * Boolean setters and getters that unbox or box on each call.
 */
package com.evdevik.android.entity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装司机信息
 */
public class Driver {
    private int id;
    private String name;
    private String tel;
    // 身份证号
    private String identityCard;
    private String license;

    private String carCode;
    private String carServiceType;
    private String carBrand;
    private String brandName;
    private String companyName;

    /**
     * Starts at -1 and keeps it whenever the JSON has no compatibleVehicle key and
     * setCompatibleVehicle is never called.
     */
    private int compatibleVehicle = -1;

    /**
     * The JSON constructor never reads this field; it stores the "password" key in password
     * instead. So passwd changes only through setPasswd.
     */
    private String passwd;// 用户密码

    // 是否在线
    private boolean online = false;
    /**
     * Primitive like online, so getIsActive always returns a non-null Boolean, while
     * setIsActive(null) fails with NullPointerException on unboxing. The JSON constructor does not
     * set it.
     */
    private boolean isActive = false;

    /**
     * Leaves every field at its declared default: null for objects and boxed values, 0 for id,
     * false for the flags and -1 for compatibleVehicle.
     */
    public Driver() {
    }

    /**
     * 从JSON中读取司机信息，缺少的字段保持默认值
     */
    public Driver(JSONObject driver) {
        // Keys are read in this fixed order inside one try block. A JSONException on any key skips
        // every key after it, while fields already assigned keep their values, and the constructor
        // itself never throws JSONException. For example, a non-numeric "id" fails on the first
        // read and leaves every field at its default.
        try {
            // has() guards each read, so a missing key keeps the field's default instead of
            // raising an exception.
            if (driver.has("id"))
                this.id = driver.getInt("id");
            // "realName" is read twice, into name here and into realName below, so after
            // construction both hold the same string until a setter changes one.
            if (driver.has("realName"))
                this.name = driver.getString("realName");
            // "username" likewise fills both tel and username with the same string.
            if (driver.has("username"))
                this.tel = driver.getString("username");
            if (driver.has("carCode"))
                this.carCode = driver.getString("carCode");
            if (driver.has("carServiceType"))
                this.carServiceType = driver.getString("carServiceType");
            if (driver.has("carBrand"))
                this.carBrand = driver.getString("carBrand");
            if (driver.has("companyName"))
                this.companyName = driver.getString("companyName");
            if (driver.has("username"))
                this.username = driver.getString("username");
            if (driver.has("status"))
                this.status = driver.getString("status");
            if (driver.has("realName"))
                this.realName = driver.getString("realName");
            if (driver.has("photoProfile"))
                this.photoProfile = driver.getString("photoProfile");
            if (driver.has("photoCar"))
                this.photoCar = driver.getString("photoCar");
            if (driver.has("password"))
                this.password = driver.getString("password");
            if (driver.has("available"))
                this.available = driver.getString("available");
            if (driver.has("isEmpty"))
                this.isEmpty = driver.getString("isEmpty");
            if (driver.has("license"))
                this.license = driver.getString("license");
            if (driver.has("identityCard"))
                this.identityCard = driver.getString("identityCard");
            if (driver.has("jialing"))
                this.jialing = driver.getString("jialing");
            if (driver.has("taxiCompany"))
                this.taxiCompany = driver.getString("taxiCompany");
            if (driver.has("photoJiashizheng"))
                this.photoJiashizheng = driver.getString("photoJiashizheng");
            if (driver.has("photoXingshizheng"))
                this.photoXingshizheng = driver.getString("photoXingshizheng");

            // getBoolean throws on a value it cannot read as a boolean, which ends parsing here
            // and leaves this flag and every later key at its default.
            if (driver.has("zcService"))
                this.zcService = driver.getBoolean("zcService");
            if (driver.has("pcService"))
                this.pcService = driver.getBoolean("pcService");
            if (driver.has("czService"))
                this.czService = driver.getBoolean("czService");
            if (driver.has("djService"))
                this.djService = driver.getBoolean("djService");

            if (driver.has("carTypeId"))
                this.carTypeId = driver.getString("carTypeId");
            if (driver.has("brandName"))
                this.brandName = driver.getString("brandName");
            // Replaces the false default only when the key is present and readable as a boolean.
            if (driver.has("online"))
                this.online = driver.getBoolean("online");
            if (driver.has("photoIdCard"))
                this.photoIdCard = driver.getString("photoIdCard");

            if (driver.has("photoIdCardFm"))
                this.setPhotoIdCardFm(driver.getString("photoIdCardFm"));
            // This is the last key read, so a value getInt cannot read as an int loses only this
            // field, which then keeps -1.
            if (driver.has("compatibleVehicle")) {
                this.compatibleVehicle = driver.getInt("compatibleVehicle");
            }
        } catch (JSONException e) {
            // The exception is printed and swallowed, so the caller still gets a Driver holding
            // only the keys read before the failure, with no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    public String getPhotoIdCardFm() {
        return photoIdCardFm;
    }

    public void setPhotoIdCardFm(String photoIdCardFm) {
        this.photoIdCardFm = photoIdCardFm;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    private String carTypeId;

    private boolean zcService;

    /**
     * A primitive boolean argument selects this overload. A Boolean argument, including a literal
     * null, selects the boxed overload further down.
     */
    public void setZcService(boolean zcService) {
        this.zcService = zcService;
    }

    public void setPcService(boolean pcService) {
        this.pcService = pcService;
    }

    public void setCzService(boolean czService) {
        this.czService = czService;
    }

    public void setDjService(boolean djService) {
        this.djService = djService;
    }

    public boolean isZcService() {
        return zcService;
    }

    public boolean isPcService() {
        return pcService;
    }

    public boolean isCzService() {
        return czService;
    }

    public boolean isDjService() {
        return djService;
    }

    private boolean pcService;
    private boolean czService;
    private boolean djService;
    private String username;
    private String status;
    private String realName;
    /**
     * The JSON constructor never reads score, gender, the last GPS fields, isOnDuty, deviceToken,
     * the counters or driverType. They change only through their setters.
     */
    private String score;
    private String photoProfile;
    private String photoCar;
    /**
     * Boxed, so null means no gender has been set.
     */
    private Boolean gender;
    private String lastGpsLati;
    private String lastGpsLongTi;
    /**
     * The getter and setter pass this Date reference through unchanged, so mutating the object
     * elsewhere also changes this driver's value.
     */
    private Date lastuploadgpstime;

    private String password;
    private String available;
    private String isEmpty;
    private String jialing;
    private String taxiCompany;
    private String photoJiashizheng;
    private String photoXingshizheng;
    /**
     * Separate from online and isActive, and only isOnDuty and setOnDuty read or write it.
     */
    private boolean isOnDuty;
    private String photoIdCard;
    private String photoIdCardFm;

    public String getPhotoIdCard() {
        return photoIdCard;
    }

    public void setPhotoIdCard(String photoIdCard) {
        this.photoIdCard = photoIdCard;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public String getJialing() {
        return jialing;
    }

    public void setJialing(String jialing) {
        this.jialing = jialing;
    }

    /**
     * Unboxes into the primitive field, so passing null throws NullPointerException. setPcService,
     * setCzService and setDjService below behave the same way.
     */
    public void setZcService(Boolean zcService) {
        this.zcService = zcService;
    }

    public void setPcService(Boolean pcService) {
        this.pcService = pcService;
    }

    public void setCzService(Boolean czService) {
        this.czService = czService;
    }

    public void setDjService(Boolean djService) {
        this.djService = djService;
    }

    public String getTaxiCompany() {
        return taxiCompany;
    }

    public void setTaxiCompany(String taxiCompany) {
        this.taxiCompany = taxiCompany;
    }

    public String getPhotoJiashizheng() {
        return photoJiashizheng;
    }

    public void setPhotoJiashizheng(String photoJiashizheng) {
        this.photoJiashizheng = photoJiashizheng;
    }

    public String getPhotoXingshizheng() {
        return photoXingshizheng;
    }

    public void setPhotoXingshizheng(String photoXingshizheng) {
        this.photoXingshizheng = photoXingshizheng;
    }

    public boolean isOnDuty() {
        return isOnDuty;
    }

    public void setOnDuty(boolean isOnDuty) {
        this.isOnDuty = isOnDuty;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPhotoProfile() {
        return photoProfile;
    }

    public void setPhotoProfile(String photoProfile) {
        this.photoProfile = photoProfile;
    }

    public String getPhotoCar() {
        return photoCar;
    }

    public void setPhotoCar(String photoCar) {
        this.photoCar = photoCar;
    }

    public Boolean getGender() {
        return gender;
    }

    public void setGender(Boolean gender) {
        this.gender = gender;
    }


    public String getLastGpsLati() {
        return lastGpsLati;
    }

    public void setLastGpsLati(String lastGpsLati) {
        this.lastGpsLati = lastGpsLati;
    }

    public String getLastGpsLongTi() {
        return lastGpsLongTi;
    }

    public void setLastGpsLongTi(String lastGpsLongTi) {
        this.lastGpsLongTi = lastGpsLongTi;
    }

    public Date getLastuploadgpstime() {
        return lastuploadgpstime;
    }

    public void setLastuploadgpstime(Date lastuploadgpstime) {
        this.lastuploadgpstime = lastuploadgpstime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvailable() {
        return available;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public String getIsEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(String isEmpty) {
        this.isEmpty = isEmpty;
    }


    // 设备标志
    private String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Both counters start null. Unboxing a getter result into an int before its setter has run
     * throws NullPointerException.
     */
    private Integer guideDownloadCount;
    private Integer sucOrderCount;

    public Integer getGuideDownloadCount() {
        return guideDownloadCount;
    }

    public void setGuideDownloadCount(Integer guideDownloadCount) {
        this.guideDownloadCount = guideDownloadCount;
    }

    public Integer getSucOrderCount() {
        return sucOrderCount;
    }

    public void setSucOrderCount(Integer sucOrderCount) {
        this.sucOrderCount = sucOrderCount;
    }

    /**
     * Boxes the primitive online flag, so the result is never null. By the same unboxing,
     * setOnline(null) throws NullPointerException.
     */
    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * driverType, goodCount, badCount and missCount stay null until their setters run.
     */
    private String driverType;
    private Integer goodCount;
    private Integer badCount;
    private Integer missCount;

    public String getDriverType() {
        return driverType;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public Integer getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(Integer goodCount) {
        this.goodCount = goodCount;
    }

    public Integer getBadCount() {
        return badCount;
    }

    public void setBadCount(Integer badCount) {
        this.badCount = badCount;
    }

    public Integer getMissCount() {
        return missCount;
    }

    public void setMissCount(Integer missCount) {
        this.missCount = missCount;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public void setIdentityCard(String identityCard) {
        this.identityCard = identityCard;
    }

    public String getCarCode() {
        return carCode;
    }

    public void setCarCode(String carCode) {
        this.carCode = carCode;
    }

    public String getCarServiceType() {
        return carServiceType;
    }

    public void setCarServiceType(String carServiceType) {
        this.carServiceType = carServiceType;
    }

    public String getCarBrand() {
        return carBrand;
    }

    public void setCarBrand(String carBrand) {
        this.carBrand = carBrand;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Returns 0 when neither the JSON "id" key nor setId supplied a value.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * When built from JSON this holds the "username" value, the same string getUsername returns,
     * until either setter changes one of them.
     */
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the -1 default unless the JSON key or setCompatibleVehicle supplied a value.
     */
    public int getCompatibleVehicle() {
        return compatibleVehicle;
    }

    public void setCompatibleVehicle(int compatibleVehicle) {
        this.compatibleVehicle = compatibleVehicle;
    }
}
