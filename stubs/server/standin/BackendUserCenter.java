package standin;

import com.evdevik.android.taxi.driver.driver_utils.MD5;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;


/**
 * Backend stand-in, the user centre: pictures uploaded (portrait and documents, stored by name and
 * served at {@code /taxi_driver/upload/<name>}), the car types, the compatible-vehicle box, the
 * password change, the documents, the reputation and the password check of the car settings, all
 * on the driver store. A driver's reputation comes from the good reviews counted under its
 * {@code integral} key (tests put it in).
 */
public final class BackendUserCenter {

    /** Uploaded pictures by the name the upload answered. */
    public static final Map<String, byte[]> pictures = new HashMap<>();

    private static final String[] CAR_TYPES = {"舒适型", "商务型", "豪华型"};

    static void register(final Backend backend) {
        backend.on("uploadPic.faces", r -> {
            byte[] data = Base64.getDecoder().decode(r.param("strbase64"));
            if (data.length == 0) {
                return Backend.result("照片为空");
            }
            String name = r.param("type") + backend.newId() + (data[0] == (byte) 0x89 ? ".png" : ".jpg");
            pictures.put(name, data);
            backend.on(name, get -> get.path.startsWith("/taxi_driver/upload/") ? data : null);
            JSONObject driver = backend.driverById(r.intParam("driverId", -1));
            if (driver != null && "p".equals(r.param("type"))) {
                driver.put("photoProfile", name);
            }
            return Backend.json("Result", "OK", "Msg", name);
        });
        backend.on("car_type.faces", r -> {
            int id = r.intParam("carTypeId", 0);
            return id >= 1 && id <= CAR_TYPES.length ? Backend.json("id", id, "name", CAR_TYPES[id - 1])
                    : Backend.result("没有该车型");
        });
        backend.on("updateCompatibleVehicle.faces", r -> {
            JSONObject driver = backend.driverById(r.intParam("driverId", -1));
            if (driver == null) {
                return Backend.result("司机不存在");
            }
            driver.put("compatibleVehicle", r.intParam("compatibleVehicle", -1));
            return Backend.json("Result", "OK", "compatibleVehicle", driver.getInt("compatibleVehicle"));
        });
        backend.on("updatePasswd.faces", r -> {
            JSONObject driver = backend.driverById(r.intParam("driverId", -1));
            if (driver == null) {
                return Backend.result("司机不存在");
            }
            if (!driver.getString("password").equalsIgnoreCase(r.param("oldPasswd"))) {
                return Backend.result("原密码错误");
            }
            driver.put("password", r.param("newPasswd").toLowerCase());
            return Backend.result("OK");
        });
        backend.on("updateDriverIdentifiyInfo.faces", r -> updateDocuments(backend, r));
        backend.on("Driver.GetDriverReputation", r -> {
            JSONObject driver = backend.driverById(r.intParam("driverID", -1));
            if (driver == null) {
                return Backend.result("司机不存在");
            }
            int integral = driver.optInt("integral");
            int rank = 1;
            for (JSONObject other : backend.drivers.values()) {
                rank += other.optInt("integral") > integral ? 1 : 0;
            }
            int level = Math.min(5, integral / 20 + 1);
            return Backend.json("Result", "OK", "Msg", Backend.json("Integral", integral,
                    "Target", Math.min(80, level * 20), "Ranking", "第" + rank + "名", "Star", "" + level));
        });
        backend.on("Driver.DriverLoginCheck", r -> {
            JSONObject driver = backend.drivers.get(r.param("phoneNo"));
            if (driver == null || !driver.getString("password").equalsIgnoreCase(MD5.makeMD5Str(Utils.desDecrypt(null, r.param("pwd"))))) {
                return Backend.result("密码错误");
            }
            return Backend.result("OK");
        });
    }

    /** The documents and car data; a picture name must be one uploaded, an empty one keeps the old. */
    private static Object updateDocuments(Backend backend, Backend.Request r) throws Exception {
        JSONObject driver = backend.driverById(r.intParam("driverId", -1));
        if (driver == null) {
            return Backend.result("司机不存在");
        }
        String[][] pictureKeys = {{"xingshizhengImgName", "photoXingshizheng"}, {"jiashizhengImgName", "photoJiashizheng"}};
        for (String[] key : pictureKeys) {
            String name = r.param(key[0]);
            if (!name.isEmpty() && !pictures.containsKey(name)) {
                return Backend.result("照片" + name + "不存在，请重新上传");
            }
        }
        for (String[] key : pictureKeys) {
            if (!r.param(key[0]).isEmpty()) {
                driver.put(key[1], r.param(key[0]));
            }
        }
        String[][] fields = {{"brandName", "brandName"}, {"carTypeId", "carTypeId"}, {"carNumber", "carCode"},
                {"permitNumber", "license"}, {"companyName", "taxiCompany"}, {"jialing", "jialing"},
                {"identityCard", "identityCard"}};
        for (String[] field : fields) {
            if (r.params.containsKey(field[0])) {
                driver.put(field[1], r.param(field[0]));
            }
        }
        return Backend.json("Result", "OK", "Msg", "保存成功", "driver", driver);
    }
}
