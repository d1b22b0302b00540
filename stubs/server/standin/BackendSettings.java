package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend stand-in, settings: the orders a driver takes besides dispatch, each set up
 * (Driver.SetDriverRarelyDuty) and then switched on or off (Driver.SetDriverDutyState), and the
 * settings screen's version check (User.GetVesionNow, the same answer as getVesion.faces).
 */
public final class BackendSettings {

    /** The duty types as the app numbers them: 下车单, 回程单, 换班单. */
    public static final String[] DUTY_NAMES = {"下车单", "回程单", "换班单"};
    /** Each driver's duties by driver id, indexed by duty type; null until set up. */
    public static final Map<Integer, JSONObject[]> duties = new HashMap<>();

    static void register(final Backend backend) {
        backend.on("User.GetVesionNow", r -> BackendAccounts.version());
        backend.on("Driver.SetDriverRarelyDuty", r -> {
            JSONObject[] mine = duties(backend, r);
            int type = r.intParam("dutyType", -1);
            if (mine == null || type < 0 || type > 2) {
                return Backend.result(mine == null ? "司机不存在" : "未知的设置类型");
            }
            JSONObject duty = new JSONObject();
            if (type == 0 && !r.param("phoneNo").matches("1\\d{10}")) {
                return Backend.result("请输入正确的手机号码！");
            } else if (type == 0) {
                duty.put("phoneNo", r.param("phoneNo"));
            } else if (r.param("address").trim().isEmpty()) {
                return Backend.result("请输入" + (type == 1 ? "返程地址" : "换班地点"));
            } else if (type == 1) {
                duty.put("address", r.param("address")).put("radius", r.intParam("radius", 0));
            } else if (!r.param("changeTime").matches("\\d{1,2}:\\d{1,2}") || r.intParam("sliceTime", -1) < 0) {
                return Backend.result("换班时间不正确");
            } else {
                duty.put("address", r.param("address")).put("changeTime", r.param("changeTime"))
                        .put("sliceTime", r.intParam("sliceTime", 0));
            }
            duty.put("isOn", mine[type] != null && mine[type].getBoolean("isOn"));
            mine[type] = duty;
            return Backend.result("OK");
        });
        backend.on("Driver.SetDriverDutyState", r -> {
            JSONObject[] mine = duties(backend, r);
            int type = r.intParam("dutyType", -1);
            int isOn = r.intParam("isOn", -1);
            if (mine == null || type < 0 || type > 2 || isOn < 0 || isOn > 1) {
                return Backend.result(mine == null ? "司机不存在" : "参数错误");
            }
            if (mine[type] == null) {
                return Backend.result("请先设置" + DUTY_NAMES[type]);
            }
            mine[type].put("isOn", isOn == 1);
            return Backend.result("OK");
        });
    }

    /** The duties of the driver the request names, or null for a driver the store doesn't hold. */
    private static JSONObject[] duties(Backend backend, Backend.Request r) {
        int id = r.intParam("driverId", -1);
        if (backend.driverById(id) == null) {
            return null;
        }
        JSONObject[] mine = duties.get(id);
        if (mine == null) {
            mine = new JSONObject[3];
            duties.put(id, mine);
        }
        return mine;
    }
}
