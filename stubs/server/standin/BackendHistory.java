package standin;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backend stand-in, the orders store and their lists: driverOrderList.faces answers the orders by
 * driver, status and type (each only when asked), newest first, a page of PAGE_SIZE at a time.
 */
public final class BackendHistory {

    /** Rows in a page, as the app's R.string.row_per_page (the app does not send it). */
    public static final int PAGE_SIZE = 10;
    /** Every order, oldest first, in the JSON shape entity.DriverOrder reads. */
    public static final List<JSONObject> orders = new ArrayList<>();

    static void register(final Backend backend) {
        backend.on("driverOrderList.faces", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (int i = orders.size() - 1; i >= 0; i--) {
                JSONObject order = orders.get(i);
                if (matches(r, "driverId", order) && matches(r, "orderStatus", order)
                        && matches(r, "orderType", order)) {
                    found.add(order);
                }
            }
            int from = Math.max(0, r.intParam("curPage", 1) - 1) * PAGE_SIZE;
            List<JSONObject> page = found.subList(Math.min(from, found.size()),
                    Math.min(from + PAGE_SIZE, found.size()));
            return Backend.json("Result", "OK", "orderList", Backend.array(page));
        });
    }

    private static boolean matches(Backend.Request r, String param, JSONObject order) {
        String key = param.equals("orderStatus") ? "status" : param.equals("orderType") ? "type" : param;
        return r.param(param).isEmpty() || r.param(param).equals(order.optString(key));
    }

    /**
     * Adds an order of this type ("b", "p", "c", "d") and status, the driver's (its id in the
     * driver store; 0 for one no driver has taken), from one address to another; returns it to
     * fill in further.
     */
    public static JSONObject addOrder(int driverId, String type, int status, String addr, String destination) {
        Backend backend = Backend.start();
        synchronized (backend) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JSONObject order = Backend.json("id", backend.newId(), "driverId", driverId, "type", type,
                    "status", status, "addr", addr, "destination", destination, "createTimeStr", now,
                    "useTimeStr", now, "price", 30.0, "peopleCount", 1, "passengerSex", 1,
                    "passengerName", "乘客", "passengerPhoneNum", "13900000000");
            orders.add(order);
            return order;
        }
    }
}
