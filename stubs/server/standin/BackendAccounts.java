package standin;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Backend stand-in, start and login: the system parameters, the version check with its download,
 * logging in against the driver store and binding the push id.
 */
public final class BackendAccounts {

    /** The signing key the app fetches at start (getSysParams.faces). */
    public static final String MD5_KEY = UUID.randomUUID().toString().replace("-", "");
    /** The newest version the server offers; tests may raise it to offer an update. */
    public static String versionNo = "1.9.1";
    /** The bytes served as the update's download (not signed like the app). */
    public static byte[] apk = "not an apk signed like the app".getBytes();
    /** The push registration ids bound to each phone. */
    public static final java.util.Map<String, String> pushIds = new java.util.HashMap<>();

    /** The newest version with its download, as the version checks answer it. */
    static JSONObject version() {
        return Backend.json("Result", "OK", "Msg", Backend.json(
                "VersionNo", versionNo,
                "Introductions", "版本 " + versionNo,
                "DownloadHttp", "https://taxi.example/taxi_driver/driver.apk",
                "FileSize", String.format("%.2fM", apk.length / 1048576.0)));
    }

    static void register(final Backend backend) {
        backend.on("getSysParams.faces", r -> Backend.json("Result", "OK", "md5key", MD5_KEY));
        backend.on("getVesion.faces", r -> version());
        backend.on("driver.apk", r -> apk);
        backend.on("chk_login.faces", r -> {
            JSONObject driver = backend.drivers.get(r.param("tel"));
            if (driver == null) {
                return Backend.result("该手机号尚未注册");
            }
            if (!driver.getString("password").equalsIgnoreCase(r.param("passwd"))) {
                return Backend.result("密码错误");
            }
            return Backend.json("Result", "OK", "driver", driver);
        });
        backend.on("bindloginAcccount.faces", r -> {
            JSONObject driver = backend.drivers.get(r.param("phoneNum"));
            if (driver == null || !driver.getString("password").equals(r.param("password"))) {
                return Backend.result("账号或密码错误");
            }
            pushIds.put(r.param("phoneNum"), r.param("registrationID"));
            return Backend.result("OK");
        });
    }
}
