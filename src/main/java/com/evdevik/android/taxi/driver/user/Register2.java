/*
 * The second registration step. It collects name, ID number, one or more services, a city and a
 * company chosen in pushed list fragments, and a car brand, then saves them to the activity's
 * prefs and adds Register3. The picker callbacks write cityId, companyId and companyName back into
 * this instance, and goNext reads them later. goNext checks the fields in order and stops with a
 * toast at the first problem. The fragment stores itself in the activity's register2 field, and
 * goNext is public.
 */
package com.evdevik.android.taxi.driver.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.CityParameter;
import com.evdevik.android.entity.Company;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

/**
 * 第二步：填写姓名、身份证号码、服务项目、城市、公司及车辆品牌
 */
public class Register2 extends Fragment {
    private ActivityMain activity;

    private ViewEditText etName;
    private ViewEditText etIdNumber;
    private CheckBox cbZhuanche;
    private CheckBox cbChuzuche;
    private CheckBox cbPinche;
    private CheckBox cbDaijia;
    private TextView tvCity;
    private TextView tvCompany;
    private ViewEditText etCarBrand;
    /**
     * These stay empty until a pick is made. goNext does not require city or company, so empty
     * strings are saved when nothing was chosen.
     */
    private String cityId = "";
    private String companyId = "";
    private String companyName = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        activity.register2 = this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.register_2, container, false);
        etName = (ViewEditText) layout.findViewById(R.id.et_name);
        etIdNumber = (ViewEditText) layout.findViewById(R.id.et_id_number);
        cbZhuanche = (CheckBox) layout.findViewById(R.id.cb_zhuanche);
        cbChuzuche = (CheckBox) layout.findViewById(R.id.cb_chuzuche);
        cbPinche = (CheckBox) layout.findViewById(R.id.cb_pinche);
        cbDaijia = (CheckBox) layout.findViewById(R.id.cb_daijia);
        etCarBrand = (ViewEditText) layout.findViewById(R.id.et_car_brand);

        tvCity = (TextView) layout.findViewById(R.id.tv_city);
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city list reports back through this callback; only the id is kept for
                // saving, and the city name is just shown.
                activity.addFragment(new CityList().setOnSelect(new CityList.OnSelectCity() {
                    @Override
                    public void onSelectCityParameter(CityParameter cityParameter) {
                        cityId = cityParameter.getId();
                        tvCity.setText(cityParameter.getCity());
                    }
                }));
            }
        });
        tvCompany = (TextView) layout.findViewById(R.id.tv_company);
        tvCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new CompanyList().setOnSelect(new CompanyList.OnSelect() {
                    @Override
                    public void onSelectCompany(Company company) {
                        // Both the id and the name are kept because goNext saves both.
                        companyId = company.getId();
                        companyName = company.getName();
                        tvCompany.setText(companyName);
                    }
                }));
            }
        });

        layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });
        return layout;
    }

    public void goNext() {
        // Input is trimmed, so whitespace-only text counts as empty and is refused.
        String name = etName.getText().toString().trim();
        String idNumber = etIdNumber.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Utils.toast(activity, "请输入姓名！", Toast.LENGTH_SHORT);
            return;
        }
        if (TextUtils.isEmpty(idNumber)) {
            Utils.toast(activity, "请输入身份证号码！", Toast.LENGTH_SHORT);
            return;
        }
        // All four boxes unchecked is refused; any one checked passes.
        if (!cbZhuanche.isChecked() && !cbChuzuche.isChecked() && !cbPinche.isChecked() && !cbDaijia.isChecked()) {
            Utils.toast(activity, "请至少选择一项服务！", Toast.LENGTH_SHORT);
            return;
        }
        // commit writes synchronously, so the values are stored before Register3 is added. The car
        // brand is optional and saved even when empty, under a key without the register_ prefix.
        activity.prefs.edit()
                .putString("register_name", name)
                .putString("register_id_number", idNumber)
                .putBoolean("register_open_zhuanche", cbZhuanche.isChecked())
                .putBoolean("register_open_chuzuche", cbChuzuche.isChecked())
                .putBoolean("register_open_pinche", cbPinche.isChecked())
                .putBoolean("register_open_daijia", cbDaijia.isChecked())
                .putString("register_city_id", cityId)
                .putString("register_company_id", companyId)
                .putString("register_company_name", companyName)
                .putString("car_brand", etCarBrand.getText().toString().trim())
                .commit();

        activity.addFragment(new Register3());
    }
}
