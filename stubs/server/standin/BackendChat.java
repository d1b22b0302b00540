package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, chat: the system information with the customer-service account the drivers
 * chat with (getSysInfo.faces), and the copies of the messages drivers send to customer service
 * (saveMessage.faces). The chat itself goes through the chat server (stubs/prosody), where that
 * account is phoneNum + "p".
 */
public final class BackendChat {

    /** The customer-service passenger. */
    public static final JSONObject servicePassenger = Backend.json("id", "1", "phoneNum", "13900000000");
    /** The messages saved for customer service, oldest first, with the fields the app sent. */
    public static final List<Map<String, String>> messages = new ArrayList<>();

    static void register(final Backend backend) {
        backend.on("getSysInfo.faces", r -> Backend.json("Result", "OK", "servicePassenger", servicePassenger));
        backend.on("saveMessage.faces", r -> {
            if (r.param("content").isEmpty() || r.param("sendTel").isEmpty() || r.param("receiveTel").isEmpty()) {
                return Backend.result("参数错误");
            }
            messages.add(new LinkedHashMap<>(r.params));
            return Backend.result("OK");
        });
    }
}
