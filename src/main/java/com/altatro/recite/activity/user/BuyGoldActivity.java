/*
 * Lists gold packs fetched from the server and starts an Alipay payment for the one tapped. The
 * product list is parsed into `products`, then a handler message builds the adapter on the main
 * thread. The payment call runs on its own thread and the handler receives its result string; a
 * verified payment refreshes the user's coin balance, broadcasts the purchase locally and closes
 * the screen. Entry goes through launch, which sends users who are not logged in to the login
 * screen instead.
 */
package com.altatro.recite.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.payment.AlipayPayment;
import com.altatro.recite.payment.AlipayResult;
import com.altatro.recite.payment.PayOrderInfo;
import com.altatro.recite.app.task.ServerQueryTask;
import com.altatro.recite.app.task.TaskListener;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.view.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyGoldActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener {

	private ListView goldList;
	private GoldAdapter adapter;
	private List<PayOrderInfo> products = new ArrayList<PayOrderInfo>();
	/**
	 * Message codes read by mHandler; the pay result is expected under MSG_PAY_RESULT with the raw
	 * result string as msg.obj.
	 */
	private static int MSG_LOAD_PRODUCTS = 10;
	private static int MSG_PAY_RESULT = 20;
	private static int MSG_REFRESH = 30;
	private LayoutInflater inflater;

	private final class GoldViewHolder {
		TextView nameView;
		TextView priceView;
	}

	private final class GoldAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem(int arg0) {
			return products.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			GoldViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new GoldViewHolder();
				convertView = inflater.inflate(
						R.layout.list_item_buy_gold, null);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.buy_gold_name);
				viewHolder.priceView = (TextView) convertView
						.findViewById(R.id.buy_gold_price);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GoldViewHolder) convertView.getTag();
			}
			final PayOrderInfo order = products.get(position);
			viewHolder.nameView.setText(order.getName());
			// Appends a literal "0" to the float text, so a price of 6.0 shows as "6.00元" and 6.5
			// as "6.50元".
			viewHolder.priceView.setText(String.valueOf(order.getPrice()) + "0元");
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The payment is started on a new thread rather than the UI thread, and reports back only
		// through mHandler.
		final PayOrderInfo item = products.get(position);
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				AlipayPayment.pay2(BuyGoldActivity.this, item,
						mHandler);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created during construction on the main thread, so every message it handles, including those
	 * from the payment thread, runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_LOAD_PRODUCTS) {
				// The adapter and click listener are attached only once products parse
				// successfully, so before then taps do nothing.
				adapter = new GoldAdapter();
				goldList.setAdapter(adapter);
				goldList.setOnItemClickListener(BuyGoldActivity.this);
			} else if (msg.what == MSG_PAY_RESULT) {
				String message;
				AlipayResult result = new AlipayResult((String) msg.obj);
				// 1: the returned order info did not verify
				if (result.verifyResult() == 1) {
					message = getString(R.string.pay_info_invalid);
				} else {
					message = AlipayPayment.getPayResultMessage((String) msg.obj);
					// Any result that passes this check triggers the coin refresh, which ends by
					// closing this screen.
					new PurchaseTask().execute();
				}
				ToastHelper.showInfoToast(BuyGoldActivity.this, message);

			}
		}
	};

	public static void launch(Activity activity) {
		if (activity == null)
			return;
		try {
			boolean isLoggedIn = AuthStore.isLoggedIn();
			if (isLoggedIn)
				activity.startActivity(new Intent(activity,
						BuyGoldActivity.class));
			else
				UiUtils.startLogin(activity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_gold);
		inflater = LayoutInflater.from(this);
		initViews();
	}

	@Override
	public final void initViews() {
		goldList = (ListView) findViewById(R.id.gold_detail_list);
		setTitleText(getString(R.string.gold_buy_title));
		// Without a connection no request is made and the list stays empty.
		if (CommonUtils.isNetworkConnected(this)) {
			new ServerQueryTask().executeWithListener(new TaskListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(Object result) {
					String res = (String) result;
					parseProducts(res);
				}

				public void handleResult(String result) {
					parseProducts(result);
				}
			}, new String[] { "get_mobile_coin_list" });
		}
	}

	private void parseProducts(String products) {
		// Clearing first means a failure partway through leaves only the items parsed before it,
		// and no load message is sent.
		this.products.clear();
		try {
			JSONArray array = new JSONArray(products);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				PayOrderInfo order = new PayOrderInfo();
				JSONObject json = array.optJSONObject(i);
				order.setName(json.getString("name"));
				order.setProductId(json.getString("product_id"));
				// Price arrives as a string; a non-numeric value raises NumberFormatException,
				// caught below.
				order.setPrice(Float.parseFloat(json.getString("price")));
				this.products.add(order);
			}
			Message msg = Message.obtain(mHandler);
			msg.what = MSG_LOAD_PRODUCTS;
			msg.sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Refreshes the coin balance after a payment while a progress dialog blocks the screen, then
	 * tells other screens through a local broadcast.
	 */
	private final class PurchaseTask extends AsyncTask<Object,Object,Boolean>{

		@Override
		protected Boolean doInBackground(Object... params) {
			ReciteApi.fetchUserCoin();
			// Always reports true; the result is not checked in onPostExecute.
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createProgressDialog(BuyGoldActivity.this, BuyGoldActivity.this.getString(R.string.refreshing));
		    progressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
	        LocalBroadcastManager.getInstance(JniApi.appcontext).sendBroadcast(new Intent("com.altatro.user_gold_purchase"));
	        progressDialog.dismiss();
	        BuyGoldActivity.this.finish();
		}
		
	}
}
