package app.capture;

import android.view.View;

import com.dranevo.shoot.ShootActivity;
import com.dranevo.shoot.le.R;

/**
 * Rotates on-screen controls for the current orientation; run on the UI thread since it touches
 * views.
 */
public class RefreshViewsTask implements Runnable
{
	public final ShootActivity activity;
	public final boolean       visible;

	public RefreshViewsTask ( ShootActivity activity, boolean visible )
	{
		this.activity = activity;
		this.visible  = visible;
	}

	@Override
	public void run ()
	{
		//  Rotate all override list items
		for ( int i = this.activity.overrideList.getChildCount() - 1; i >= 0; --i )
		{
			OverridesAdapter.ViewHolder itemViewHolder =
					(OverridesAdapter.ViewHolder) this.activity.overrideList.findViewHolderForLayoutPosition( i );
			if ( itemViewHolder != null )
			{
				this.activity.rotateView( itemViewHolder.icon, visible );
				this.activity.rotateView( itemViewHolder.text, visible );
			}
		}

		// Menu-specific detail controls are rotated only while an override's details show, since
		// those views belong to the open override menu.
		if ( ShootActivity.isOverrideDetailsShowing( this.activity ) )
		{
			// Each block is keyed by the current menu name; a new menu needs its own block or its
			// controls stay unrotated.
			if ( this.activity.isCurrentMenu( "flash" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_on ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_off ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_torch ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_flash_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "focus" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_focus_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "whitebalance" ) )
			{
				// The seekbar max and min views are shared by several menus, so each menu that
				// shows them rotates them too.
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_white_balance_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "timer" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_timer_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "burst" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_burst_on ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_burst_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "output" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_low_processing_on ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_raw_on ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_output_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "exposurecompensation" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_exposure_compensation_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "shutterspeed" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_shutter_speed_delete ), visible );
			}

			if ( this.activity.isCurrentMenu( "iso" ) )
			{
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_max ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_seekbar_min ), visible );
				this.activity.rotateView( this.activity.findViewById( R.id.override_details_iso_delete ), visible );
			}
		}

		this.activity.rotateView( this.activity.statusText, visible );
		this.activity.rotateView( this.activity.infoText, visible );
		this.activity.rotateView( this.activity.thumbnailView, visible );
		this.activity.rotateView( this.activity.captureProgress, visible );
		this.activity.rotateView( this.activity.aimView, visible );
		this.activity.rotateView( this.activity.flashIconView, visible );
		this.activity.rotateView( this.activity.cameraSwitchIcon, visible );

		// The thumbnail layout is updated after the thumbnail view itself has been rotated.
		ShootActivity.updateThumbnailLayout( activity, visible );

		// The news content is rotated only while the news panel is showing.
		if ( activity.findViewById( R.id.news ).getVisibility() == View.VISIBLE )
		{
			this.activity.rotateView( this.activity.findViewById( R.id.news_content ), visible );
		}

	}
}
