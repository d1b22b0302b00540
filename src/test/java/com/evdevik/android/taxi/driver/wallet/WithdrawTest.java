package com.evdevik.android.taxi.driver.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.user_center.AlipayManagement;
import com.evdevik.android.taxi.driver.user_center.CardManagement;
import com.evdevik.android.taxi.driver.user_center.WeixinManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Backend;
import standin.BackendWallet;

/** Binding an account of each kind from the wallet, then withdrawing to it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WithdrawTest {

    /**
     * Each row gives the view id of the option to click, the fragment that binds that kind of
     * account, the id of the account input, the account text, and the text the details row must
     * show; name "{1}" labels each run with the binding class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> kinds() {
        return Arrays.asList(new Object[][] {
                {R.id.tv_withdraw_to_bank, CardManagement.class, R.id.et_card_number, "6222020000001234", "提现到工商银行"},
                {R.id.tv_withdraw_to_alipay, AlipayManagement.class, R.id.et_alipay, "driver@alipay.example", "提现到支付宝"},
                {R.id.tv_withdraw_to_weixin, WeixinManagement.class, R.id.et_alipay, "wx-driver", "提现到微信"},
        });
    }

    private final int option;
    private final Class<? extends Fragment> binding;
    private final int accountField;
    private final String account;
    private final String details;

    public WithdrawTest(int option, Class<? extends Fragment> binding, int accountField, String account, String details) {
        this.option = option;
        this.binding = binding;
        this.accountField = accountField;
        this.account = account;
        this.details = details;
    }

    @Test
    public void bindingThenWithdrawingLowersTheBalanceAndListsTheWithdrawal() throws Exception {
        // A phone number for each run: option % 100000000 fits in eight digits, so "139" plus the
        // zero-padded remainder is 11 digits; for example, 2131362083 gives "13931362083".
        String phone = String.format("139%08d", option % 100000000);
        Backend.start().addDriver(phone, "123456").put("status", "3");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 stores today as 0 to
        // 6.
        BackendWallet.withdrawWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        Wallet wallet = WalletTest.openWallet(phone, "100.00", "2025-03-01 09", 100);
        ActivityMain activity = (ActivityMain) wallet.getActivity();
        wallet.getView().findViewById(R.id.tv_withdraw).performClick();
        wallet.getView().findViewById(option).performClick();

        // Kept final so the lambda below can read it.
        final Fragment bind = Host.waitForTop(activity, binding);
        // The account is typed only after the enter button reads "绑定".
        Host.waitFor(() -> "绑定".equals(WalletTest.text(bind, R.id.btn_enter)));
        ((TextView) bind.getView().findViewById(accountField)).setText(account);
        bind.getView().findViewById(R.id.btn_enter).performClick();
        // After binding, the test is back on the wallet, and the same option now leads to the
        // withdrawal screen.
        Host.waitForTop(activity, Wallet.class).getView().findViewById(option).performClick();

        // Fragment.class accepts whatever screen is on top.
        Fragment withdraw = Host.waitForTop(activity, Fragment.class);
        if (!(withdraw instanceof WithdrawToWeixin)) { // the WeChat screen leaves the amount to the server
            // "." is not a number, so this attempt must be rejected with a toast straight away.
            withdraw(withdraw, ".");
            assertEquals("请输入正确的提现金额！", ShadowToast.getTextOfLatestToast());
        }
        // One cent more than the 100.00 balance; the test waits because the "余额不足" toast is not
        // checked synchronously as the one above is.
        withdraw(withdraw, "100.01");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("余额不足"));
        withdraw(withdraw, "30");
        Host.waitForTop(activity, Wallet.class).getView().findViewById(R.id.tv_withdrawal_details).performClick();

        final ListView list = (ListView) Host.waitForTop(activity, WithdrawalDetails.class).getView()
                .findViewById(R.id.listview);
        // Only the 30 withdrawal is expected as a row.
        Host.waitFor(() -> list.getAdapter().getCount() == 1);
        String row = Host.text(list.getAdapter().getView(0, null, list));
        // "30.0" matches both "30.0" and "30.00"; the row text is passed as the assertion message
        // so a failure shows it.
        assertTrue(row, row.contains(details) && row.contains(account) && row.contains("30.0"));
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals("30.00", WalletTest.text(WalletTest.openWallet(activity, "70.00"), R.id.tv_total_withdrawal));
    }

    /** Asks for the amount, confirming where the screen asks first. */
    private static void withdraw(Fragment screen, String amount) {
        ((TextView) screen.getView().findViewById(R.id.et_value)).setText(amount);
        screen.getView().findViewById(R.id.btn_enter).performClick();
        // The latest dialog may be one left over from an earlier attempt, so it is clicked only
        // while showing.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.findViewById(R.id.btn_enter).performClick();
        }
    }
}
