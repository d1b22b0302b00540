/*
 * Checks that a DriverOrder parsed from JSON survives Java serialization together with its pass-by
 * points, as passing it as an Intent extra requires.
 */
package com.evdevik.android.entity;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Orders read from server JSON travel as Serializable extras (payOrder, cancelOrder, getOnOrder). */
public class EntitySerializableTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void drivingOrderKeepsItsPassByPointsThroughAnIntent() throws Exception {
        // The two points give latitude and longitude once as strings and once as numbers, so
        // parsing has to accept both: "28.19" reads as 28.19 and 113 as 113.0.
        DriverOrder order = roundTrip(new DriverOrder(new JSONObject("{\"id\":7,\"type\":\"d\","
                + "\"drivingServicePassByGps\":[{\"lati\":\"28.19\",\"longti\":\"112.97\"},{\"lati\":28.2,\"longti\":113}]}")));
        assertEquals(2, order.getDrivingServicePassByGps().size());
        assertEquals(28.19, order.getDrivingServicePassByGps().get(0).getLati(), 1e-9);
        assertEquals(113.0, order.getDrivingServicePassByGps().get(1).getLongi(), 1e-9);
    }
}
