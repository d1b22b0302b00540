package com.evdevik.android.entity;

/**
 * 分页信息：列表按页向服务器请求，页码从1开始
 */
public class PageList {

	// 每页行数
	private int rowPerPage;
	// 当前页，从1开始
	private int curPage = 1;

	public PageList(int rowPerPage) {
		this.rowPerPage = rowPerPage;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
}
