package com.velvovex.activity;

import com.velvovex.util.Action;

import velvovex.com.qingniu.R;

/**
 * 邻居帮发帖: posts a neighbours' message with photos (action 10028, Action.ADDNEIGHBOR) and then
 * tells the neighbours' list to reload.
 */
public class AddNeighborHelpActivity extends AddPostActivity {

	public interface AddFinsh {
		void fnish();
	}

	/** Static: the last list screen that registered is told. */
	private static AddFinsh addFinsh;

	public static void setAddFinsh(AddFinsh addFinsh) {
		AddNeighborHelpActivity.addFinsh = addFinsh;
	}

	@Override
	protected int postCode() {
		return Action.ADDNEIGHBOR;
	}

	@Override
	protected int titleId() {
		return R.string.new_add_neighbor_title;
	}

	@Override
	protected void postFinish() {
		if (addFinsh != null) {
			addFinsh.fnish();
		}
	}
}
