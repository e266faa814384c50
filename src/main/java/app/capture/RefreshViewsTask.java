/*
 * Rotates the activity's controls through its rotateView method, passing the same animate flag to
 * every call. It first walks the override list items, then the detail controls of whichever
 * override menu is open. It then turns the status and capture views, which are rotated on every
 * run. Last, it has the activity lay out the thumbnail again, and rotates the news content only
 * while news is shown.
 */
package app.capture;

import android.view.View;

import com.dranevo.shoot.ShootActivity;
import com.dranevo.shoot.le.R;

public class RefreshViewsTask implements Runnable
{
	public final ShootActivity activity;
	/**
	 * Passed unchanged to every rotateView call and to updateThumbnailLayout, so all views in one
	 * run get the same setting.
	 */
	public final boolean       animate;

	public RefreshViewsTask ( ShootActivity activity, boolean animate )
	{
		this.activity = activity;
		this.animate  = animate;
	}

	@Override
	public void run ()
	{
		//  Rotate all override list items
		for ( int i = this.activity.overrideList.getChildCount() - 1; i >= 0; --i )
		{
			// Each child index is looked up as a layout position; positions without a bound holder
			// return null and are skipped.
			OverridesAdapter.ViewHolder itemViewHolder =
					(OverridesAdapter.ViewHolder) this.activity.overrideList.findViewHolderForLayoutPosition( i );
			if ( itemViewHolder != null )
			{
				// Only the icon and text views are rotated, not the item's own root view.
				this.activity.rotateView( itemViewHolder.icon, animate );
				this.activity.rotateView( itemViewHolder.text, animate );
			}
		}

		// Menu-specific detail controls are rotated only while an override's details show, since
		// those views belong to the open override menu.
		if ( ShootActivity.isOverrideDetailsShowing( this.activity ) )
		{
			// These checks are separate ifs, not else-if, so each one is tested; the seekbar max
			// and min ids are shared by the focus, white balance, timer, shutter speed and ISO
			// menus.
			if ( this.activity.isCurrentMenu( "flash" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_on ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_off ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_torch ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "focus" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_focus_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "whitebalance" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_white_balance_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "timer" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_timer_delete ), animate );
			}

			// Burst and flash use their own option ids and never the shared seekbar labels.
			if ( this.activity.isCurrentMenu( "burst" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_burst_on ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_burst_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "output" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_low_processing_on ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_raw_on ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_delete ), animate );
			}

			// Exposure compensation rotates only its delete control; no seekbar labels are touched
			// for it.
			if ( this.activity.isCurrentMenu( "exposurecompensation" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_exposure_compensation_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "shutterspeed" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_shutter_speed_delete ), animate );
			}

			if ( this.activity.isCurrentMenu( "iso" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), animate );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_iso_delete ), animate );
			}
		}

		// These views are rotated on every run, whether or not an override menu is open.
		this.activity.rotateView( this.activity.statusText, animate );
		this.activity.rotateView( this.activity.infoText, animate );
		this.activity.rotateView( this.activity.histogramView, animate );
		this.activity.rotateView( this.activity.captureProgress, animate );
		this.activity.rotateView( this.activity.captureThumbnail, animate );
		this.activity.rotateView( this.activity.videoIcon, animate );
		this.activity.rotateView( this.activity.cameraSwitchIcon, animate );

		// The thumbnail layout is updated after the thumbnail view itself has been rotated above.
		ShootActivity.updateThumbnailLayout( activity, animate );

		// A hidden news panel is skipped; its content is rotated only when the container is
		// VISIBLE, not INVISIBLE or GONE.
		if ( activity.findViewById( R.id.news ).getVisibility() == View.VISIBLE )
		{
			this.activity.rotateView( this.activity.findViewById( R.id.news_content ), animate );
		}

	}
}
