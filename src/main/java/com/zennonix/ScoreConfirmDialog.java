/*
 * An abstract dialog that fills the screen with a translucent theme and asks the user to pick a
 * score from five stars, then confirm or leave. onCreate loads the layout named by getLayoutRes,
 * sets the title from getTitle, and wires two buttons whose ids and optional labels come from
 * getters that subclasses can override. Each button runs its abstract callback and then dismisses.
 * Each star tap records that star's index in score and moves the single visible tick mark to that
 * star, using last_tick_imageview to find the tick to hide.
 */
package com.zennonix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ScoreConfirmDialog extends Dialog {
	
	Context activity = null;
	/**
	 * Holds the index, 0 to 4, of the star tapped last; it is also 0 when no star has been tapped,
	 * so 0 alone cannot tell the two cases apart.
	 */
	int score = 0;
	/**
	 * The tick made visible by the last star tap, so the next tap can hide it; it is null until
	 * the first tap.
	 */
	ImageView last_tick_imageview = null;
	
	public abstract String getTitle();
	public abstract String getMessage();
	public abstract void setLeaveButtonOnClick();
	public abstract void setOkButtonOnClick();
	
	public ScoreConfirmDialog(Context context) {
		// The translucent no-title theme lets the activity behind show through around the layout.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		
		TextView title_textview = this.findViewById(R.id.title_textview);
		title_textview.setText(getTitle());
		
		Button leave_button = this.findViewById(getLeaveButtonRes());
		// A null label keeps whatever text the layout gives the button.
		if (getLeaveButtonText() != null) {
			leave_button.setText(getLeaveButtonText());
		}
		
		leave_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The subclass callback runs before dismiss, so if it throws, the dialog stays
				// open.
				setLeaveButtonOnClick(); ScoreConfirmDialog.this.dismiss();
			}
		});
		Button ok_button = this.findViewById(getOkButtonRes());
		if (getOkButtonText() != null) {
			ok_button.setText(getOkButtonText());
		}
		
		// Each star repeats one pattern. Tapping star 2 and then star 4 leaves score at 4, hides
		// star2's tick and shows star4's tick.
		ImageView star0_imageview = this.findViewById(R.id.star0_imageview);
		star0_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				score = 0;
				// This is null only before the first tap, so the first tap has no earlier tick to
				// hide.
				if (last_tick_imageview != null) {
					last_tick_imageview.setVisibility(View.GONE);
				}
				ImageView star_tick_imageview = findViewById(R.id.star0_tick_imageview);
				star_tick_imageview.setVisibility(View.VISIBLE);
				last_tick_imageview = star_tick_imageview;
			}
		});
		ImageView star1_imageview = this.findViewById(R.id.star1_imageview);
		star1_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				score = 1;
				if (last_tick_imageview != null) {
					last_tick_imageview.setVisibility(View.GONE);
				}
				ImageView star_tick_imageview = findViewById(R.id.star1_tick_imageview);
				star_tick_imageview.setVisibility(View.VISIBLE);
				last_tick_imageview = star_tick_imageview;
			}
		});
		ImageView star2_imageview = this.findViewById(R.id.star2_imageview);
		star2_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				score = 2;
				if (last_tick_imageview != null) {
					last_tick_imageview.setVisibility(View.GONE);
				}
				ImageView star_tick_imageview = findViewById(R.id.star2_tick_imageview);
				star_tick_imageview.setVisibility(View.VISIBLE);
				last_tick_imageview = star_tick_imageview;
			}
		});
		ImageView star3_imageview = this.findViewById(R.id.star3_imageview);
		star3_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				score = 3;
				if (last_tick_imageview != null) {
					last_tick_imageview.setVisibility(View.GONE);
				}
				ImageView star_tick_imageview = findViewById(R.id.star3_tick_imageview);
				star_tick_imageview.setVisibility(View.VISIBLE);
				last_tick_imageview = star_tick_imageview;
			}
		});
		ImageView star4_imageview = this.findViewById(R.id.star4_imageview);
		star4_imageview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				score = 4;
				if (last_tick_imageview != null) {
					last_tick_imageview.setVisibility(View.GONE);
				}
				ImageView star_tick_imageview = findViewById(R.id.star4_tick_imageview);
				star_tick_imageview.setVisibility(View.VISIBLE);
				last_tick_imageview = star_tick_imageview;
			}
		});
		
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOkButtonOnClick(); ScoreConfirmDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Any layout returned here must contain title_textview and star0 to star4 with their tick
	 * views, because onCreate looks these up by fixed ids.
	 */
	public int getLayoutRes() {
		return R.layout.score_confirm_dialog;
	}
	
	public int getLeaveButtonRes() {
		return R.id.leave_button;
	}
	public String getLeaveButtonText() {
		return null;
	}
	public int getOkButtonRes() {
		return R.id.ok_button;
	}
	public String getOkButtonText() {
		return null;
	}
}
