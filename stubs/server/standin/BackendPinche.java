package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, carpool trips: a driver publishes a trip (newOrderPinChe.faces), lists his
 * trips a page at a time, newest first (orderPinCheList.faces), sees one with its passengers
 * (orderPinCheDetail.faces) and cancels one no passenger has joined (cancelOrderPinche.faces).
 * Passengers join through addPassenger.
 */
public final class BackendPinche {

    /** The trips by id, in the JSON shape entity.OrderPinche reads, with the driver's "driverId". */
    public static final Map<Integer, JSONObject> trips = new LinkedHashMap<>();
    /** Each trip's passengers, in the JSON shape entity.OrderPinchePassenger reads. */
    public static final Map<Integer, JSONArray> passengers = new LinkedHashMap<>();

    private static final String[] FIELDS = {"startLati", "startLongti", "startAddr", "endLati", "endLongti",
            "endAddr", "startTime", "carTypeId"};

    static void register(final Backend backend) {
        backend.on("newOrderPinChe.faces", r -> {
            if (backend.driverById(r.intParam("driverId", -1)) == null) {
                return Backend.result("司机不存在");
            }
            JSONObject trip = Backend.json("id", backend.newId(), "driverId", r.intParam("driverId", -1),
                    "peopleCount", r.intParam("peopleCount", 0), "joinCount", 0,
                    "price", Double.parseDouble(r.param("price")),
                    "charteredPrice", Double.parseDouble(r.param("charteredPrice")));
            for (String field : FIELDS) {
                trip.put(field, r.param(field));
            }
            trips.put(trip.getInt("id"), trip);
            passengers.put(trip.getInt("id"), new JSONArray());
            return Backend.result("OK");
        });
        backend.on("orderPinCheList.faces", r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject trip : trips.values()) {
                if (trip.getInt("driverId") == r.intParam("driverId", -1)) {
                    mine.add(0, trip);
                }
            }
            int from = Math.max(0, r.intParam("curPage", 1) - 1) * BackendHistory.PAGE_SIZE;
            return Backend.json("Result", "OK", "orderList", Backend.array(mine.subList(Math.min(from, mine.size()),
                    Math.min(from + BackendHistory.PAGE_SIZE, mine.size()))));
        });
        backend.on("orderPinCheDetail.faces", r -> {
            JSONObject trip = driversTrip(r);
            if (trip == null) {
                return Backend.result("该拼车不存在");
            }
            return Backend.json("Result", "OK", "order", trip, "orderPassengerList",
                    passengers.get(trip.getInt("id")));
        });
        backend.on("cancelOrderPinche.faces", r -> {
            JSONObject trip = driversTrip(r);
            if (trip == null) {
                return Backend.result("该拼车不存在");
            }
            if (passengers.get(trip.getInt("id")).length() > 0) {
                return Backend.result("已有乘客加入，不能取消");
            }
            trips.remove(trip.getInt("id"));
            passengers.remove(trip.getInt("id"));
            return Backend.result("OK");
        });
    }

    private static JSONObject driversTrip(Backend.Request r) {
        JSONObject trip = trips.get(r.intParam("orderId", -1));
        return trip != null && trip.optInt("driverId") == r.intParam("driverId", -1) ? trip : null;
    }

    /** Adds a trip the driver (its id in the driver store) published; returns it. */
    public static JSONObject addTrip(int driverId, String startAddr, String endAddr, String startTime,
            int peopleCount, double price) {
        Backend backend = Backend.start();
        synchronized (backend) {
            JSONObject trip = Backend.json("id", backend.newId(), "driverId", driverId, "startAddr", startAddr,
                    "endAddr", endAddr, "startTime", startTime, "peopleCount", peopleCount, "joinCount", 0,
                    "price", price, "charteredPrice", price * peopleCount);
            trips.put(trip.optInt("id"), trip);
            passengers.put(trip.optInt("id"), new JSONArray());
            return trip;
        }
    }

    /** A passenger joins the trip with this many people; returns the trip, as a join push carries it. */
    public static JSONObject addPassenger(int tripId, String name, String tel, int peopleCount)
            throws JSONException {
        synchronized (Backend.start()) {
            JSONObject trip = trips.get(tripId);
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            passengers.get(tripId).put(Backend.json("passengerName", name, "tel", tel, "joinTime", now,
                    "status", "A", "payStatus", "notPay", "peopleCount", peopleCount));
            return trip.put("joinCount", trip.getInt("joinCount") + peopleCount);
        }
    }

    /** The driver's trips, newest last. */
    public static List<JSONObject> tripsOf(int driverId) {
        synchronized (Backend.start()) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject trip : trips.values()) {
                if (trip.optInt("driverId") == driverId) {
                    mine.add(trip);
                }
            }
            return mine;
        }
    }
}
