package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend stand-in, going on and off duty: setOnDuty.faces keeps the driver's state (its record's
 * "online", which login hands back) and its time on duty; getOnDutyTime.faces answers the minutes
 * on duty so far (Msg, a whole number as text).
 */
public final class BackendDuty {

    /** Milliseconds each driver (by id) spent on duty in ended sessions. */
    private static final Map<Integer, Long> past = new HashMap<>();
    /** When each driver now on duty went on duty. */
    private static final Map<Integer, Long> since = new HashMap<>();

    static void register(final Backend backend) {
        backend.on("setOnDuty.faces", r -> {
            int id = r.intParam("driverId", 0);
            JSONObject driver = backend.driverById(id);
            if (driver == null) {
                return Backend.result("司机不存在");
            }
            boolean onDuty = "true".equals(r.param("onDuty"));
            Long start = since.remove(id);
            if (start != null) {
                addTime(id, System.currentTimeMillis() - start);
            }
            if (onDuty) {
                since.put(id, System.currentTimeMillis());
            }
            driver.put("online", onDuty);
            return Backend.result("OK");
        });
        backend.on("getOnDutyTime.faces", r -> {
            int id = r.intParam("driverId", 0);
            Long start = since.get(id);
            long millis = (past.containsKey(id) ? past.get(id) : 0) + (start == null ? 0 : System.currentTimeMillis() - start);
            return Backend.json("Result", "OK", "Msg", "" + millis / 60000);
        });
    }

    /** Adds time the driver spent on duty earlier today. */
    public static void addTimeOnDuty(int driverId, int minutes) {
        synchronized (Backend.start()) {
            addTime(driverId, minutes * 60000L);
        }
    }

    private static void addTime(int id, long millis) {
        past.put(id, (past.containsKey(id) ? past.get(id) : 0) + millis);
    }
}
