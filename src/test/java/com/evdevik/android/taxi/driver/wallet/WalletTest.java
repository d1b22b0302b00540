/*
 * Tests the wallet screens: the balance, bank-card binding, the income list grouped by day, and
 * the yearly income chart. openWallet logs a driver in, seeds income entries in BackendWallet,
 * opens Wallet from the off-duty home, and waits for an expected balance string. openWallet and
 * text are package-visible so other tests in the package can use them. The card tests check the
 * recorded requests and the activity's prefs, and the chart test reads the YearlyStatics child
 * fragment's data directly.
 */
package com.evdevik.android.taxi.driver.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.StatisticsMessage;
import com.evdevik.android.taxi.driver.driver_utils.ViewGraphical;
import com.evdevik.android.taxi.driver.user.MyOffDuty;
import com.evdevik.android.taxi.driver.user_center.CardManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Backend;
import standin.BackendWallet;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Logs the driver in, puts these income entries in its wallet (pairs of "yyyy-MM-dd HH" and
     * amount), opens the wallet from the off-duty home's balance and waits until it shows this one.
     */
    static Wallet openWallet(String phone, String balance, Object... income) throws Exception {
        ActivityMain activity = Host.loggedIn(phone);
        // The income arguments alternate between a date string and an amount, so they are read two
        // at a time; an odd count throws at income[i + 1].
        for (int i = 0; i < income.length; i += 2) {
            // Each date is parsed in the default time zone to epoch milliseconds; for example,
            // "2025-03-01 09" becomes 09:00 on that day.
            BackendWallet.addIncome(phone, new SimpleDateFormat("yyyy-MM-dd HH").parse((String) income[i]).getTime(),
                    ((Number) income[i + 1]).doubleValue());
        }
        return openWallet(activity, balance);
    }

    static Wallet openWallet(ActivityMain activity, final String balance) {
        Host.waitForTop(activity, MyOffDuty.class).getView().findViewById(R.id.layout_money).performClick();
        final Wallet wallet = Host.waitForTop(activity, Wallet.class);
        // The balance is compared as displayed text with two decimals, for example "10.00" for one
        // income of 10.
        Host.waitFor(() -> balance.equals(text(wallet, R.id.tv_balance)));
        return wallet;
    }

    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void anUnverifiedDriverCannotBind() throws Exception {
        String phone = "13900000010";
        // Unlike aBoundCardOpensWithItsBank, no status is set on this record, and binding must be
        // refused.
        Wallet wallet = openWallet(phone, "10.00", "2025-03-01 09", 10);
        ActivityMain activity = (ActivityMain) wallet.getActivity();
        wallet.getView().findViewById(R.id.tv_withdraw_to_bank).performClick();
        CardManagement card = Host.waitForTop(activity, CardManagement.class);
        card.getView().findViewById(R.id.btn_enter).performClick();
        Host.waitFor(() -> true);
        assertEquals("您的资料正在审核中，请耐心等待", ShadowToast.getTextOfLatestToast());
        assertFalse(card.getView().findViewById(R.id.et_card_number).isEnabled());
        // The id is compared as text, because request parameters are strings.
        String id = "" + Backend.start().drivers.get(phone).optInt("id");
        synchronized (Backend.start()) {
            for (Backend.Request request : Backend.start().requests) {
                // No binding request may name this driver.
                assertFalse(request.endpoint.startsWith("bindingWithdrawAcount") && request.param("driverId").equals(id));
            }
        }
    }

    /** A bound card the phone has no record of (a new phone) opens showing its bank. */
    @Test
    public void aBoundCardOpensWithItsBank() throws Exception {
        // Status "3" is set here so that binding goes ahead, unlike the unverified case.
        Backend.start().addDriver("13900000013", "123456").put("status", "3");
        Wallet wallet = openWallet("13900000013", "0.00");
        ActivityMain activity = (ActivityMain) wallet.getActivity();
        wallet.getView().findViewById(R.id.tv_withdraw_to_bank).performClick();
        final CardManagement bind = Host.waitForTop(activity, CardManagement.class);
        // The button reads 绑定 while no card is bound and 修改 once one is; the wait ends when the
        // screen has loaded this state.
        Host.waitFor(() -> "绑定".equals(text(bind, R.id.btn_enter)));
        ((Spinner) bind.getView().findViewById(R.id.spinner1)).setSelection(1);
        ((TextView) bind.getView().findViewById(R.id.et_card_number)).setText("6222020000001234");
        bind.getView().findViewById(R.id.btn_enter).performClick();
        Host.waitForTop(activity, Wallet.class);
        // Removing the stored number makes the app act like a phone with no record of the card, so
        // the bank shown next must come from the backend.
        activity.prefs.edit().remove("wallet_bank_number").commit();
        wallet.getView().findViewById(R.id.tv_withdraw_to_bank).performClick();
        final CardManagement change = Host.waitForTop(activity, CardManagement.class);
        Host.waitFor(() -> "修改".equals(text(change, R.id.btn_enter)));
        // The bank chosen at spinner index 1 must come back selected after reopening.
        assertEquals("建设银行", ((Spinner) change.getView().findViewById(R.id.spinner1)).getSelectedItem());
    }

    @Test
    public void incomeDetailsAreGroupedByDay() throws Exception {
        // Expected day totals: 2025-03-02 is 40 − 5 = 35.00, 2025-03-01 is 30 + 20 = 50.00, and
        // 2024-03-01 is 7.00. Together they make the 92.00 balance.
        Wallet wallet = openWallet("13900000011", "92.00", "2024-03-01 09", 7, // day 60 of its year, as 2025-03-02
                "2025-03-01 09", 30, "2025-03-01 15", 20, "2025-03-02 10", 40, "2025-03-02 11", -5);
        wallet.getView().findViewById(R.id.tv_income_details).performClick();
        final ListView list = (ListView) Host.waitForTop((ActivityMain) wallet.getActivity(), IncomeDetails.class).getView()
                .findViewById(R.id.listview);
        // There are five rows, one per entry, newest first; the first row of each day also carries
        // that day's header and total.
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Newlines are replaced so that a header and its first entry compare as a single line.
            rows.add(Host.text(list.getAdapter().getView(i, null, list)).replace('\n', ' '));
        }
        assertEquals(Arrays.asList("2025-03-02日 合计： 35.00 11:00 退款 -5.0", "10:00 车费收入 40.0",
                "2025-03-01日 合计： 50.00 15:00 车费收入 20.0", "09:00 车费收入 30.0", "2024-03-01日 合计： 7.00 09:00 车费收入 7.0"), rows);
    }

    @Test
    public void theMonthlyChartOpensOnThisYearAndTheYearlyChartShowsTheIncomeOfEachYear() throws Exception {
        // The balance is 100 + 30 + 20.5 = 150.50. The 2024 entries add up to 50.5, and the bar
        // for 2024 is expected to read 50.
        Wallet wallet = openWallet("13900000012", "150.50", "2023-06-01 09", 100, "2024-02-01 09", 30, "2024-07-01 09", 20.5);
        wallet.getView().findViewById(R.id.tv_income_statics).performClick();
        final IncomeStatics statics = Host.waitForTop((ActivityMain) wallet.getActivity(), IncomeStatics.class);
        // The monthly view must open on the current year.
        assertEquals("" + Calendar.getInstance().get(Calendar.YEAR), text(statics, R.id.tv_year));
        ((ViewGroup) statics.getView().findViewById(R.id.tabs)).getChildAt(2).performClick();
        // The wait ends when the yearly page exists, its view is built, and a ViewGraphical sits
        // at index 1 of its layout.
        Host.waitFor(() -> yearly(statics) != null && yearly(statics).getView() != null
                && ((ViewGroup) yearly(statics).getView().findViewById(R.id.layout)).getChildAt(1) instanceof ViewGraphical);
        List<String> bars = new ArrayList<>();
        for (StatisticsMessage bar : yearly(statics).listData) {
            bars.add(bar.time + ":" + bar.value);
        }
        assertEquals(Arrays.asList("2023:100", "2024:50"), bars);
    }

    private static YearlyStatics yearly(IncomeStatics statics) {
        // Returns null until the yearly page is attached, which the wait above relies on.
        for (Fragment page : statics.getChildFragmentManager().getFragments()) {
            if (page instanceof YearlyStatics) {
                return (YearlyStatics) page;
            }
        }
        return null;
    }
}
