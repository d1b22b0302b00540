package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backend stand-in, the wallet: each driver's balance and totals with the withdrawal rules
 * (GetDriverAcountInfo.faces), the income entries (GetIncomeDetail.faces) and their sums by month
 * and by year (Driver.GetYearIncome), the bound withdrawal accounts (getBindingWithdrawAcount.jsp,
 * bindingWithdrawAcount.faces/.jsp), the withdrawals (driverWithDraw.faces, GetWithDrawDetail.faces)
 * and the news pages (newsShow.faces). The balance is the income less refunds and withdrawals.
 */
public final class BackendWallet {

    /** The weekday (0 Sunday to 6 Saturday) on which 专车 drivers may withdraw; tests may move it. */
    public static int withdrawWeek = 4;
    /** News pages by newsId, as HTML bodies (newsId 9 is the wallet's 分成规则说明). */
    public static final Map<String, String> news = new HashMap<>();

    /** One driver's wallet: IncomeList items, widthDrawList items, bound accounts by type H/A/W. */
    private static final class Wallet {
        final List<JSONObject> entries = new ArrayList<>();
        final List<JSONObject> withdrawals = new ArrayList<>();
        final Map<String, JSONObject> accounts = new HashMap<>();

        double income(boolean refundsToo) {
            double sum = 0;
            for (JSONObject e : entries) {
                sum += e.has("income") ? e.optDouble("income") : refundsToo ? -e.optDouble("outlay") : 0;
            }
            return sum;
        }

        double withdrawn() {
            double sum = 0;
            for (JSONObject w : withdrawals) {
                sum += w.optDouble("widthdrawValue");
            }
            return sum;
        }
    }

    private static final Map<Integer, Wallet> wallets = new HashMap<>();

    private static Wallet wallet(int driverId) {
        Wallet wallet = wallets.get(driverId);
        if (wallet == null) {
            wallets.put(driverId, wallet = new Wallet());
        }
        return wallet;
    }

    /** Puts an income entry (a refund where amount is negative) in the wallet of this driver. */
    public static void addIncome(String phone, long payTime, double amount) {
        Backend backend = Backend.start();
        synchronized (backend) {
            wallet(backend.drivers.get(phone).optInt("id")).entries.add(Backend.json("PayTime", payTime,
                    amount < 0 ? "outlay" : "income", Math.abs(amount)));
        }
    }

    static void register(final Backend backend) {
        backend.on("GetDriverAcountInfo.faces", r -> {
            Wallet w = wallet(r.intParam("driverId", 0));
            int today = 0;
            for (JSONObject withdrawal : w.withdrawals) {
                today += day(withdrawal.getLong("withDrawTime")) == day(System.currentTimeMillis()) ? 1 : 0;
            }
            return Backend.json("Result", "OK", "account", Backend.json("money", money(w.income(true) - w.withdrawn()),
                    "tatalIncome", money(w.income(false)), "totalWithdraw", money(w.withdrawn())),
                    "driverWithdrawWeek", "" + withdrawWeek, "currnetDateWithdrawNum", today);
        });
        backend.on("GetIncomeDetail.faces", r -> {
            List<JSONObject> list = newestFirst(wallet(r.intParam("driverId", 0)).entries, "PayTime");
            int size = r.intParam("pageSize", 20);
            int from = Math.min(list.size(), r.intParam("curPage", 0) * size);
            return Backend.json("Result", "OK", "IncomeList",
                    Backend.array(list.subList(from, Math.min(list.size(), from + size))));
        });
        backend.on("GetWithDrawDetail.faces", r -> Backend.json("Result", "OK", "widthDrawList",
                Backend.array(newestFirst(wallet(r.intParam("driverId", 0)).withdrawals, "withDrawTime"))));
        backend.on("Driver.GetYearIncome", r -> {
            boolean all = r.param("yearTime").equals("ALL");
            int year = all ? 0 : Integer.parseInt(r.param("yearTime"));
            Map<Integer, Double> totals = new TreeMap<>();
            for (int month = 1; !all && month <= 12; month++) {
                totals.put(month, 0.0);
            }
            Calendar cal = Calendar.getInstance();
            for (JSONObject e : wallet(r.intParam("driverID", 0)).entries) {
                cal.setTimeInMillis(e.getLong("PayTime"));
                if (all || cal.get(Calendar.YEAR) == year) {
                    int key = all ? cal.get(Calendar.YEAR) : cal.get(Calendar.MONTH) + 1;
                    totals.put(key, totals.getOrDefault(key, 0.0) + e.optDouble("income", -e.optDouble("outlay")));
                }
            }
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<Integer, Double> total : totals.entrySet()) {
                list.add(Backend.json("StaticTime", "" + total.getKey(), "PayTotal", total.getValue()));
            }
            if (!all) {
                // years come oldest first, months newest first (MonthlyStatics reads them backwards)
                Collections.reverse(list);
            }
            return Backend.json("Result", "OK", "Msg", Backend.json("TimeOrderList", Backend.array(list)));
        });
        backend.on("getBindingWithdrawAcount.jsp", r -> {
            // the card screen names the type "type", the others "withdrawAcountType"
            String type = r.params.containsKey("withdrawAcountType") ? r.param("withdrawAcountType") : r.param("type");
            JSONObject account = wallet(r.intParam("driverId", 0)).accounts.get(type);
            return account == null ? Backend.result("OK") : Backend.json("Result", "OK", "accountVsWithdraw", account);
        });
        Backend.Handler bind = r -> {
            JSONObject driver = backend.driverById(r.intParam("driverId", 0));
            String type = r.param("type");
            if (driver == null || !driver.optString("status").equals("3")) {
                return Backend.result("您的资料尚未通过审核");
            }
            if (!type.matches("[HAW]") || r.param("withdrawAcount").isEmpty()) {
                return Backend.result("账号有误");
            }
            JSONObject account = Backend.json("withdrawType", type, "withdrawAcount", r.param("withdrawAcount"),
                    "withdrawAcountName", r.param("withdrawAcountName"));
            if (type.equals("H")) {
                account.put("bankCode", r.param("bankCode"));
            }
            wallet(driver.getInt("id")).accounts.put(type, account);
            return Backend.result("OK");
        };
        backend.on("bindingWithdrawAcount.faces", bind);
        backend.on("bindingWithdrawAcount.jsp", bind);
        backend.on("driverWithDraw.faces", r -> {
            Wallet w = wallet(r.intParam("driverId", 0));
            JSONObject account = w.accounts.get(r.param("withdrawAcountType"));
            if (account == null || !account.getString("withdrawAcount").equals(r.param("withdrawAcount"))) {
                return Backend.result("提现账号未绑定");
            }
            double value;
            try {
                value = Double.parseDouble(r.param("wallet"));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (!(value > 0)) {
                return Backend.result("提现金额有误");
            }
            if (value > w.income(true) - w.withdrawn() + 0.001) {
                return Backend.result("余额不足");
            }
            w.withdrawals.add(Backend.json("withDrawTime", System.currentTimeMillis(), "widthdrawValue", value,
                    "accountVsWithdraw", new JSONObject(account.toString()), "withDrawStatusName", "处理中"));
            return Backend.result("OK");
        });
        backend.on("newsShow.faces", r -> news.containsKey(r.param("newsId"))
                ? "<html><body>" + news.get(r.param("newsId")) + "</body></html>" : null);
    }

    private static String money(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    private static int day(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items, final String timeKey) {
        List<JSONObject> list = new ArrayList<>(items);
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(timeKey), a.optLong(timeKey));
            }
        });
        return list;
    }
}
