package com.dranevo.shoot;

import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import app.capture.OverridesAdapter;

import java.util.ArrayList;

/**
 * Animates items by sliding them horizontally. Every path dispatches finished for each holder it
 * is given, and all animate methods return false.
 */
public class ShootItemAnimator extends RecyclerView.ItemAnimator {
	public final ShootActivity owner;
	/** The holders whose slides have started and are not yet reported finished. */
	private final ArrayList<RecyclerView.ViewHolder> running = new ArrayList<>();

	public ShootItemAnimator(ShootActivity activity) {
		owner = activity;
	}

	@Override
	public boolean animateChange(RecyclerView.ViewHolder holderOut, RecyclerView.ViewHolder holderIn, RecyclerView.ItemAnimator.ItemHolderInfo changeInfo, RecyclerView.ItemAnimator.ItemHolderInfo toChangeInfo) {
		// These casts assume the adapter only produces OverridesAdapter.ViewHolder; any other
		// holder type throws ClassCastException.
		OverridesAdapter.ViewHolder vho = (OverridesAdapter.ViewHolder)holderOut;
		OverridesAdapter.ViewHolder vhi = (OverridesAdapter.ViewHolder)holderIn;
		// Changes to these tagged rows are applied without animation. Both holders still have to
		// be dispatched so RecyclerView can recycle them.
		if ("focus".equals(vhi.itemView.getTag()) ||
				"whitebalance".equals(vhi.itemView.getTag()) ||
				"timer".equals(vhi.itemView.getTag()) ||
				"exposurecompensation".equals(vhi.itemView.getTag()) ||
				"shutterspeed".equals(vhi.itemView.getTag()) ||
				"iso".equals(vhi.itemView.getTag())) {
			dispatchAnimationFinished(vho);
			dispatchAnimationFinished(vhi);
		}
		else {
			DecelerateInterpolator interpolator = new DecelerateInterpolator();
			running.add(vho);
			running.add(vhi);
			// The old holder slides left by its width in 100 ms. The chained action then slides
			// the new holder in from the right in 200 ms.
			vho.itemView.animate()
					.translationX(-vho.itemView.getWidth())
					.setInterpolator(interpolator)
					.setDuration(100)
					.setStartDelay(0)
					.withEndAction(new SlideOutThenDispatchAction(this, vho, vhi, interpolator))
					.start();
		}
		// Animations are started here directly, so runPendingAnimations has nothing to do.
		return false;
	}

	@Override
	public void runPendingAnimations() {}

	@Override
	public void endAnimation(RecyclerView.ViewHolder holder) {
		// clearAnimation does not cancel animate() property animations, so the slide is cancelled
		// (its end action with it) and the view put in its place before it is reported finished.
		holder.itemView.clearAnimation();
		holder.itemView.animate().cancel();
		holder.itemView.setTranslationX(0);
		dispatchAnimationFinished(holder);
	}

	@Override
	public boolean animateAppearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info, RecyclerView.ItemAnimator.ItemHolderInfo toInfo) {
		OverridesAdapter.ViewHolder vh = (OverridesAdapter.ViewHolder)holder;
		// The icon and text are prepared before the view becomes visible, so they appear already
		// in their final state.
		ShootActivity.setIconVisible(owner, vh.icon, true);
		owner.rotateView(vh.text, true);
		// The view enters from the right, moving from its width back to 0.
		vh.itemView.setTranslationX(vh.itemView.getWidth());
		running.add(vh);
		vh.itemView.animate()
				.translationX(0)
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(200)
				.setStartDelay(0)
				.withEndAction(new AnimateInEndAction(this, vh))
				.start();
		return false;
	}

	@Override
	public boolean animateDisappearance(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info, RecyclerView.ItemAnimator.ItemHolderInfo toInfo) {
		// A view still within one width of its place slides off to the left. A view already
		// translated at least its full width keeps that offset, so it does not jump back.
		running.add(holder);
		holder.itemView.animate()
				.translationX(Math.abs(holder.itemView.getTranslationX()) < holder.itemView.getWidth() ?
						-holder.itemView.getWidth() :
						holder.itemView.getTranslationX())
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(200)
				.setStartDelay(0)
				.withEndAction(new AnimateOutEndAction(this, holder))
				.start();
		return false;
	}

	@Override
	public boolean animatePersistence(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info, RecyclerView.ItemAnimator.ItemHolderInfo toInfo) {
		// Items that only persist are not moved; they are finished at once.
		dispatchAnimationFinished(holder);
		return false;
	}

	@Override
	public void endAnimations() {
		// Finish any current animations.
		for (int i = owner.overrideAdapter.getItemCount()-1; i >= 0; i--) {
			// The loop covers adapter positions from last to first. Positions with no bound holder
			// return null and are skipped.
			RecyclerView.ViewHolder holder = owner.overrideList.findViewHolderForAdapterPosition(i);
			if (holder != null) {
				endAnimation(holder);
			}
		}
	}

	@Override
	public void onAnimationFinished(RecyclerView.ViewHolder holder) {
		// Listeners waiting on isRunning are told once the last slide is reported finished.
		if (running.remove(holder) && running.isEmpty()) {
			dispatchAnimationsFinished();
		}
	}

	@Override
	public boolean isRunning() {
		// True while a slide has not been reported finished, so RecyclerView waits on it.
		return !running.isEmpty();
	}
}
