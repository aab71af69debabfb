/*
 * Loads distance rankings for one period, chosen by tab, from the tracking service and turns the
 * JSON into chart data. doInBackground posts the request. onPostExecute builds one UserInfoChart
 * per result entry, collects the distinct domains and splits comma-joined ones, then sortResult
 * orders users and domains and fills the axis labels. The lists are filled in place and passed
 * straight to onResults, so a task instance is meant to run once. Every failure path ends in
 * onError instead.
 */
package com.garmeria.map.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.contract.ChartDomain;
import com.garmeria.map.contract.UserInfoChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChartsResultsTask extends AsyncTask<String, Void, String> {

	private List<UserInfoChart> userInfoModelForDistanceCharts = new ArrayList<UserInfoChart>();
	private ArrayList<String> domains = new ArrayList<String>();
	private ArrayList<ChartDomain> currentDomains = new ArrayList<ChartDomain>();
	private ArrayList<String> axisLeftUserName = new ArrayList<String>();
	private ChartResutlsCallBack resultCallBack;
	private int tabPos;

	public GetChartsResultsTask(int tabPos, ChartResutlsCallBack resultCallBack) {
		this.tabPos = tabPos;
		this.resultCallBack = resultCallBack;
	}

	@Override
	protected String doInBackground(String... params) {

		JsonObject request = new JsonObject();
		// Tab positions 0, 1 and 2 select monthly, weekly and daily; any other value leaves the
		// request empty.
		if (tabPos == 0) {
			request.addProperty("type", "monthly");
		}
		if (tabPos == 1) {
			request.addProperty("type", "weekly");
		}
		if (tabPos == 2) {
			request.addProperty("type", "daily");
		}
		// An empty request means an unknown tab: onError is called here on the background thread
		// and null is returned, so onPostExecute, seeing an empty result, calls onError again.
		if (request.size() > 0) {
			return HttpUtil.post(
					EsupFactory.getConfigString("setting.root.tracking")
							+ "GetDayliMilage", request.toString());
		} else {
			resultCallBack.onError();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (!TextUtils.isEmpty(result)) {
			JSONObject mjsonObject;
			try {
				mjsonObject = new JSONObject(result);
				// An empty JSON object counts as an error; a non-empty one must carry a "results"
				// array or getJSONArray throws and the catch reports onError.
				if (mjsonObject.length() > 0) {
					JSONArray result_array = mjsonObject
							.getJSONArray("results");
					if (null != result_array) {
						for (int i = 0; i < result_array.length(); i++) {
							UserInfoChart userInfoModelForDistanceChart = new UserInfoChart();
							JSONObject myObj = result_array.getJSONObject(i);
							if (null != myObj) {
								userInfoModelForDistanceChart
										.setKm(myObj
												.getString("totalDailyMilage"));
								JSONArray info = myObj.getJSONArray("info");
								if (null != info) {
									// Only the first element of "info" supplies user name and
									// domain; an entry without it keeps those fields unset.
									JSONObject infoObj = info.getJSONObject(0);
									if (null != infoObj) {
										userInfoModelForDistanceChart
												.setUserName(infoObj
														.getString("UserName"));
										userInfoModelForDistanceChart
												.setDomain(infoObj
														.getString("domain"));
									}
								}
							}
							// The list starts empty and i rises by one each pass, so this appends
							// in response order.
							userInfoModelForDistanceCharts.add(i,
									userInfoModelForDistanceChart);
							// Distinct raw domain strings, in first-seen order, before splitting.
							if (domains != null) {
								if (domains
										.contains(userInfoModelForDistanceChart
												.getDomain()) == false) {
									domains.add(userInfoModelForDistanceChart
											.getDomain());
								}
							}
						}

						// Comma-separated domain entries are split into single domains
						Map<String, String> tmpDomains = new HashMap<>();
						// Example: raw domains ["a,b", "b"] give map keys a and b; a repeated
						// piece is stored once because the map keys are the domain names.
						for (int i = 0; i < domains.size(); i++) {
							if (domains.get(i).split(",").length > 1) {
								String[] tmpDomArray = domains.get(i)
										.split(",");
								for (int n = 0; n < tmpDomArray.length; n++) {
									for (int k = 0; k < domains.size(); k++) {
										if (tmpDomains
												.containsKey(tmpDomArray[n]) == false) {
											tmpDomains.put(tmpDomArray[n],
													tmpDomArray[n]);
										}
									}
								}

							} else {
								if (tmpDomains.containsKey(domains.get(i))== false) {
								tmpDomains.put(domains.get(i), domains.get(i));
								}
							}
						}

						// HashMap order is arbitrary; sortResult sorts currentDomains afterwards,
						// and each domain starts with a false flag.
						for (Map.Entry<String, String> entry : tmpDomains.entrySet()) {
							currentDomains.add(new ChartDomain(entry.getValue(), false));
						}

						sortResult();
						resultCallBack.onResults(currentDomains,
								userInfoModelForDistanceCharts,
								axisLeftUserName);

					}
				} else {
					resultCallBack.onError();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultCallBack.onError();
			}

		} else {
			resultCallBack.onError();
		}

		super.onPostExecute(result);
	}

	/**
	 * Users are sorted ascending by km parsed as a float, so "9.5" comes before "12". Domains are
	 * sorted by string order. The axis names are then filled in the sorted user order, so name i
	 * labels bar i.
	 */
	private void sortResult() {
		Collections.sort(userInfoModelForDistanceCharts,
				new Comparator<UserInfoChart>() {
			@SuppressLint("NewApi")
			@Override
			public int compare(UserInfoChart o1, UserInfoChart o2) {
						return Float.compare(Float.parseFloat(o1.getKm()), Float.parseFloat(o2.getKm()));
					}
				});
		Collections.sort(currentDomains, new Comparator<ChartDomain>() {
			@Override
			public int compare(ChartDomain o1, ChartDomain o2) {
				return o1.getDomain().compareTo(o2.getDomain());
			}
		});
		for (int i = 0; i < userInfoModelForDistanceCharts.size(); i++) {
			axisLeftUserName.add(i, userInfoModelForDistanceCharts.get(i)
					.getUserName());
		}
	}

	public interface ChartResutlsCallBack {

		void onResults(ArrayList<ChartDomain> domains,
				List<UserInfoChart> userInfoList,
				ArrayList<String> axisLeftUserNames);

		void onError();
	}

}
