package com.velvovex.activity;

import com.velvovex.util.Action;

import velvovex.com.qingniu.R;

/**
 * 发表报修: posts a repair request with photos (action 10024, Action.ADDREPAIRPHONE) and then tells
 * the repair list to reload.
 */
public class AddRepairPhoneActivity extends AddPostActivity {

	public interface AddFinsh {
		void fnish();
	}

	/** Static: the last list screen that registered is told. */
	private static AddFinsh addFinsh;

	public static void setAddFinsh(AddFinsh addFinsh) {
		AddRepairPhoneActivity.addFinsh = addFinsh;
	}

	@Override
	protected int postCode() {
		return Action.ADDREPAIRPHONE;
	}

	@Override
	protected int titleId() {
		return R.string.new_add_repair_title;
	}

	@Override
	protected void postFinish() {
		if (addFinsh != null) {
			addFinsh.fnish();
		}
	}
}
