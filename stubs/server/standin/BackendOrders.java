package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, an order's course in the order store ({@code BackendHistory.orders}): waiting to
 * be grabbed, taken by a driver, its status moving as the app reports it, its price and payment;
 * the endpoints the order screens call: getOrderInfo, driverAcceptOrder, getOn, finishOrder,
 * cancelOrder (reassign), noticePassengerPay, showOrderPrice (the price page), getOrderRemove and
 * taxOrderGPS (the track). An id of 8 characters is the dispatch socket's form of an order id
 * (hexadecimal), any other the decimal one.
 */
public final class BackendOrders {

    /** Server order status codes (Constants.OrderStatus; 0 is waiting to be grabbed). */
    public static final int WAITING = 0, UNFINISHED = 1, FINISHED = 3, GETON = 4, CANCEL = 5, ARRIVED = 6;

    /** The points each order's car reported (taxOrderGPS.faces). */
    private static final Map<Integer, List<double[]>> tracks = new LinkedHashMap<>();
    private static Backend backend;

    static void register(final Backend b) {
        backend = b;
        b.on("getOrderInfo.faces", r -> {
            JSONObject order = find(r.param("orderId"));
            return order == null ? Backend.result("订单不存在")
                    : Backend.json("Result", "OK", "driverOrder", order, "driverId", order.optInt("driverId"));
        });
        b.on("driverAcceptOrder.faces", r -> accept(r.intParam("driverId", 0), find(r.param("orderId"))));
        b.on("getOn.faces", r -> getOn(r));
        b.on("finishOrder.faces", r -> {
            JSONObject order = driversOrder(r);
            if (order == null || order.getInt("status") != GETON) {
                return Backend.result("乘客尚未上车，无法完成订单");
            }
            order.put("status", FINISHED);
            return Backend.json("Result", "OK", "driverOrder", order);
        });
        b.on("cancelOrder.faces", r -> {
            JSONObject order = driversOrder(r);
            int status = order == null ? CANCEL : order.getInt("status");
            if (status == FINISHED || status == CANCEL) {
                return Backend.result("订单已结束，无法改派");
            }
            order.put("status", WAITING);
            order.put("driverId", 0);
            order.remove("driverName");
            order.remove("driverPhoneNum");
            return Backend.result("OK");
        });
        b.on("noticePassengerPay.faces", r -> noticePay(r));
        b.on("showOrderPrice.faces", r -> pricePage(find(r.param("orderId"))));
        b.on("getOrderRemove.faces", r -> {
            List<String> gone = new ArrayList<>();
            for (String id : r.param("orderIds").split(",")) {
                JSONObject order = id.isEmpty() ? null : find(id);
                if (!id.isEmpty() && (order == null || order.getInt("status") != WAITING)) {
                    gone.add(id);
                }
            }
            return Backend.json("Result", "OK", "RemoveOrder", String.join(",", gone));
        });
        b.on("taxOrderGPS.faces", r -> {
            JSONObject order = find(r.param("orderId"));
            JSONArray points = new JSONArray();
            for (double[] p : order == null ? new ArrayList<double[]>() : track(order.getInt("id"))) {
                points.put(Backend.json("Lati", "" + p[0], "Longi", "" + p[1]));
            }
            return Backend.json("code", order == null ? "0" : "1", "driverGpsList", points);
        });
    }

    /**
     * Adds an order of this type ("b", "p", "c", "d") in this status, taken by this driver (its
     * record from {@code backend.drivers}) or by nobody (null, for an order waiting to be grabbed);
     * from Shenzhen North Station to the airport, with their points. Returns its record to fill in
     * further.
     */
    public static JSONObject addOrder(JSONObject driver, String type, int status) {
        synchronized (Backend.start()) {
            JSONObject order = BackendHistory.addOrder(0, type, status, "深圳北站", "深圳宝安国际机场");
            try {
                order.put("lati", "22.6099").put("longti", "114.0295").put("endLati", "22.6393")
                        .put("endLongti", "113.8107").put("tips", 0)
                        .put("passengerPhoneNum", "139" + (10000000 + order.getInt("id")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (driver != null) {
                take(order, driver);
            }
            return order;
        }
    }

    /** The order by its id, decimal or (8 characters) the dispatch socket's hexadecimal; null if none. */
    public static JSONObject find(String id) {
        synchronized (Backend.start()) {
            int number;
            try {
                number = id.length() == 8 ? Integer.parseInt(id, 16) : Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                return null;
            }
            for (JSONObject order : BackendHistory.orders) {
                if (order.optInt("id") == number) {
                    return order;
                }
            }
            return null;
        }
    }

    /** The points reported for this order's trip, oldest first. */
    public static List<double[]> track(int orderId) {
        synchronized (Backend.start()) {
            List<double[]> track = tracks.get(orderId);
            if (track == null) {
                tracks.put(orderId, track = new ArrayList<>());
            }
            return track;
        }
    }

    private static void take(JSONObject order, JSONObject driver) {
        try {
            order.put("driverId", driver.getInt("id"));
            order.put("driverName", driver.optString("realName"));
            order.put("driverPhoneNum", driver.optString("username"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object accept(int driverId, JSONObject order) throws Exception {
        JSONObject driver = backend.driverById(driverId);
        if (driver == null) {
            return Backend.result("司机不存在");
        }
        if (order == null || order.getInt("status") == CANCEL) {
            return Backend.result("乘客已取消订单");
        }
        if (order.getInt("status") != WAITING) {
            return Backend.result("订单已被其他司机抢走");
        }
        take(order, driver);
        order.put("status", UNFINISHED);
        return Backend.json("Result", "OK", "driverOrder", order);
    }

    /** The order named by orderId if the driver driverId has it, else null. */
    private static JSONObject driversOrder(Backend.Request r) {
        JSONObject order = find(r.param("orderId"));
        return order != null && order.optInt("driverId") == r.intParam("driverId", -1) ? order : null;
    }

    /** Arrived at the pickup (taken → arrived), then the passenger on board (arrived → on board). */
    private static Object getOn(Backend.Request r) throws Exception {
        JSONObject order = driversOrder(r);
        int status = order == null ? CANCEL : order.getInt("status");
        if (status != UNFINISHED && status != ARRIVED) {
            return Backend.result("订单状态已改变");
        }
        String lat = r.param("drivingStartLatitude"), lng = r.param("drivingStartLongitude");
        order.put("status", status == UNFINISHED ? ARRIVED : GETON);
        order.put("drivingStartLatitude", lat);
        order.put("drivingStartLongitude", lng);
        track(order.getInt("id")).add(new double[]{Double.parseDouble(lat), Double.parseDouble(lng)});
        return Backend.result("OK");
    }

    /**
     * The driver asks the passenger to pay: at the meter's amount (price) or the order's; paid at
     * once in cash (payType "C"), else the passenger pays later.
     */
    private static Object noticePay(Backend.Request r) throws Exception {
        JSONObject order = find(r.param("orderId"));
        if (order == null || order.getInt("status") != FINISHED) {
            return Backend.result("订单未完成");
        }
        if (order.has("payTimeStr")) {
            return Backend.result("乘客已支付");
        }
        order.put("payPrice", r.param("price").isEmpty() ? order.getDouble("price") + order.optInt("tips")
                : Double.parseDouble(r.param("price")));
        if (!r.param("payType").isEmpty()) {
            order.put("payType", r.param("payType"));
            order.put("payTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        }
        return Backend.result("OK");
    }

    private static String pricePage(JSONObject order) {
        if (order == null) {
            return "<html><body><p>订单不存在</p></body></html>";
        }
        double price = order.optDouble("price"), tips = order.optInt("tips");
        return "<html><head><meta charset=\"utf-8\"></head><body>"
                + "<p>订单号：" + order.optInt("id") + "</p>"
                + "<p>" + order.optString("addr") + " → " + order.optString("destination") + "</p>"
                + "<p>车费：" + price + "元</p><p>小费：" + tips + "元</p>"
                + "<p>合计：" + (price + tips) + "元</p></body></html>";
    }
}
