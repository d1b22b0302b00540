package com.evdevik.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司，来自公司列表的companyList
 */
public class Company {

	private String id;
	private String name;

	public Company(JSONObject json) {
		try {
			if (json.has("id")) {
				this.id = json.getString("id");
			}
			if (json.has("name")) {
				this.name = json.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
