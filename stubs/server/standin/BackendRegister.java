package standin;

import com.evdevik.android.taxi.driver.driver_utils.MD5;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Backend stand-in, registering a driver and resetting a password: the picture captcha of a phone
 * (image.faces), the checks of chk_verification_code.faces (captcha; SMS code, with the captcha if
 * sent; SMS code with a new password), sms_phonenum.faces (sends nothing, keeps the code), the city
 * and company lists, and register.faces (pictures are uploaded through BackendUserCenter). Tests
 * read the codes through captcha() and smsCode().
 */
public final class BackendRegister {

    /** The city-parameter and company lists, as the app reads them ({id, city} and {id, name}). */
    public static final List<JSONObject> cities = new ArrayList<>(), companies = new ArrayList<>();

    private static final String[] SEGMENTS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
    private static final Random random = new Random();
    private static final Map<String, String> captchas = new HashMap<>(), smsCodes = new HashMap<>();
    private static Backend backend;

    static void register(final Backend backend) {
        BackendRegister.backend = backend;
        addCity("深圳市");
        addCity("广州市");
        addCompany("示范出租车甲公司");
        addCompany("示范出租车乙公司");
        backend.on("image.faces", r -> {
            String code = String.format("%04d", random.nextInt(10000));
            captchas.put(r.param("tel"), code);
            return png(code);
        });
        backend.on("sms_phonenum.faces", r -> {
            String phone = r.param("phoneNum");
            boolean registered = backend.drivers.containsKey(phone);
            String failure = !MD5.makeMD5Str(phone + BackendAccounts.MD5_KEY).equalsIgnoreCase(r.param("key")) ? "签名错误"
                    : !matches(captchas, phone, r.param("checkNum")) ? "图形验证码错误"
                    : "1".equals(r.param("isDriver")) != registered ? (registered ? "该手机号已注册" : "该手机号尚未注册") : null;
            if (failure == null) {
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            }
            return Backend.json("Result", "OK", "Msg", codeMsg(failure, "验证码已发送"));
        });
        backend.on("chk_verification_code.faces", r -> {
            String phone = r.param("phoneNum");
            boolean smsWrong = r.params.containsKey("verificationCode") && !matches(smsCodes, phone, r.param("verificationCode"));
            if (r.params.containsKey("pwd")) {
                JSONObject driver = backend.drivers.get(phone);
                if (smsWrong || driver == null) {
                    return Backend.result(smsWrong ? "短信验证码错误" : "该手机号尚未注册");
                }
                driver.put("password", r.param("pwd"));
                smsCodes.remove(phone);
                return Backend.result("OK");
            }
            String failure = smsWrong ? "短信验证码错误"
                    : r.params.containsKey("checkNum") && !matches(captchas, phone, r.param("checkNum")) ? "图形验证码错误" : null;
            return Backend.json("Result", "OK", "Msg", codeMsg(failure, "验证通过"));
        });
        backend.on("getCityParameterList.faces", r -> Backend.json("Result", "OK", "dataList", Backend.array(cities)));
        backend.on("getCompanyList.faces", r -> Backend.json("Result", "OK", "companyList", Backend.array(companies)));
        backend.on("register.faces", r -> register(r));
    }

    private static Object register(Backend.Request r) throws Exception {
        String phone = r.param("phoneNum");
        if (phone.isEmpty() || r.param("pwd").isEmpty() || backend.drivers.containsKey(phone)) {
            return Backend.result(phone.isEmpty() || r.param("pwd").isEmpty() ? "请填写手机号码和密码" : "该手机号已注册");
        }
        for (JSONObject other : backend.drivers.values()) {
            if (!r.param("identityCard").isEmpty() && r.param("identityCard").equals(other.optString("identityCard"))) {
                return Backend.json("Result", "OK", "Msg", Backend.json("code", "0", "msg", "该身份证号码已注册"));
            }
            if (!r.param("carNumber").isEmpty() && r.param("carNumber").equals(other.optString("carCode"))) {
                return Backend.json("Result", "OK", "Msg", Backend.json("code", "0", "msg", "该车牌号码已注册"));
            }
        }
        JSONObject driver = backend.addDriver(phone, "");
        driver.put("password", r.param("pwd"));
        String[] fields = {"realName", "userName", "identityCard", "identityCard", "carTypeId", "carTypeId",
                "carCode", "carNumber", "license", "permitNumber", "taxiCompany", "companyName", "jialing", "jialing",
                "brandName", "brand", "cityParameterId", "cityParameterId", "companyId", "companyId",
                "photoProfile", "driverImgName", "photoJiashizheng", "jiashizhengImgName",
                "photoXingshizheng", "xingshizhengImgName", "photoIdCard", "idcardImgName", "photoIdCardFm", "idcardImgFmName"};
        for (int i = 0; i < fields.length; i += 2) {
            String value = r.param(fields[i + 1]);
            if (!value.isEmpty()) {
                // pictures are kept by name; the app may send their full URL
                driver.put(fields[i], fields[i].startsWith("photo") ? value.substring(value.lastIndexOf('/') + 1) : value);
            }
        }
        for (String service : new String[]{"zcService", "czService", "pcService", "djService"}) {
            driver.put(service, "true".equals(r.param(service)));
        }
        for (JSONObject company : companies) {
            if (company.getString("id").equals(r.param("companyId"))) {
                driver.put("companyName", company.getString("name"));
            }
        }
        return Backend.json("Result", "OK", "Msg", Backend.json("code", "1", "msg", "注册成功"));
    }

    /** The code of the captcha last drawn for the phone, or null. */
    public static String captcha(String phone) {
        synchronized (backend) {
            return captchas.get(phone);
        }
    }

    /** The SMS code last "sent" to the phone, or null. */
    public static String smsCode(String phone) {
        synchronized (backend) {
            return smsCodes.get(phone);
        }
    }

    public static JSONObject addCity(String city) {
        synchronized (backend) {
            JSONObject json = Backend.json("id", "" + backend.newId(), "city", city);
            cities.add(json);
            return json;
        }
    }

    public static JSONObject addCompany(String name) {
        synchronized (backend) {
            JSONObject json = Backend.json("id", "" + backend.newId(), "name", name);
            companies.add(json);
            return json;
        }
    }

    private static boolean matches(Map<String, String> codes, String phone, String code) {
        return code.equalsIgnoreCase(codes.get(phone));
    }

    private static JSONObject codeMsg(String failure, String ok) {
        return Backend.json("code", failure == null ? "1" : "0", "msg", failure == null ? ok : failure);
    }

    /** The code drawn as seven-segment digits over a few lines of noise, as PNG. */
    private static byte[] png(String code) throws Exception {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 22, y = 5, w = 16, h = 30, t = 3;
            String on = SEGMENTS[code.charAt(i) - '0'];
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2}, {x, y + h - t, w, t},
                    {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - t / 2, w, t}};
            for (int s = 0; s < 7; s++) {
                if (on.indexOf('a' + s) >= 0) {
                    g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
