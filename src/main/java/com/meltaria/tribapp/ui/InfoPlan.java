/*
 * Reads the plan columns of the first balance row and fills the name and four detail lines, each
 * formatted through a string resource. When there is no cursor, no row, or an empty plan name, it
 * shows no_active_plan and hides the detail lines instead.
 */
package com.meltaria.tribapp.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.meltaria.tribapp.R;
import com.meltaria.tribapp.toolbox.DatabaseCProvider.Balance;
import com.meltaria.tribapp.toolbox.TLog;

/**
 * My plan tab: the plan columns of the newest balance row, or no_active_plan when no row names a
 * plan.
 */
public class InfoPlan extends Activity {
	private static final String LOGTAG = "InfoPlan";
	/**
	 * The order matters: the indices 0 to 6 used below read these columns in this order.
	 */
	private static final String[] PLAN_COLUMNS = { Balance.PLAN_NAME, Balance.PLAN_START_DATE,
			Balance.PLAN_END_DATE, Balance.PLAN_IN_MINUTES, Balance.PLAN_OUT_MINUTES,
			Balance.PLAN_IN_MINUTES_REM, Balance.PLAN_OUT_MINUTES_REM };
	/**
	 * Only these views are hidden when no plan is found; the name line stays to show
	 * no_active_plan.
	 */
	private static final int[] DETAIL_VIEWS = { R.id.txt_planstarts, R.id.txt_planends,
			R.id.txt_planincluded, R.id.txt_planremaining };

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TLog.v(LOGTAG, "+onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_myplan);

		TextView name = (TextView) findViewById(R.id.txt_planname);
		// The provider returns null on error and orders rows highest id first.
		Cursor c = getContentResolver().query(Balance.CONTENT_URI, PLAN_COLUMNS, null, null, null);
		// The checks short-circuit, so a null cursor is never moved and an empty cursor is never
		// read. A null or empty name counts as no plan.
		if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
			name.setText(c.getString(0));
			setText(R.id.txt_planstarts, getString(R.string.subscription_starts, c.getString(1)));
			setText(R.id.txt_planends, getString(R.string.subscription_ends, c.getString(2)));
			// The included and remaining lines each combine the in-minutes and out-minutes values
			// into one string.
			setText(R.id.txt_planincluded, getString(R.string.included, c.getInt(3), c.getInt(4)));
			setText(R.id.txt_planremaining, getString(R.string.remaining, c.getInt(5), c.getInt(6)));
		} else {
			name.setText(R.string.no_active_plan);
			for (int id : DETAIL_VIEWS) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
		// Closing happens outside the if/else because a cursor can be non-null and still lead to
		// the no-plan branch.
		if (c != null) {
			c.close();
		}
		TLog.v(LOGTAG, "-onCreate");
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}
}
