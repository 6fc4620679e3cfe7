package com.aldevex.maps;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.aldevex.BaseApplication;
import com.aldevex.activities.WebActivity;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.config.AppConfig;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.tasks.PartnerAdTask;
import com.aldevex.tasks.TaskUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The partner banner over the map: the ad the server picks for the map placement and the area
 * shown, sized to the screen's width. It stays hidden until a banner has loaded; tapping it opens
 * the ad's page.
 */
public class PartnerAdView extends ImageView implements PartnerAdTask.PartnerAdListener
{
	private static final String PLACEMENT = "map";
	private static final int BANNER_HEIGHT_DP = 50;

	private PartnerAdTask adTask;
	private PartnerAd ad;

	public PartnerAdView(Context context)
	{
		this(context, null);
	}

	public PartnerAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setVisibility(GONE);
		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAd();
			}
		});
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The map opens on the last region shown, or on the market's region the first time
		CoordinateRegion region = BaseApplication.getMapRegion();
		showAdFor(region != null ? region : AppConfig.getInstance().getRegion("mraMarketDefaultRegion"));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		TaskUtils.cancelIfRunning(adTask, true);
		Picasso.with(getContext()).cancelRequest(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Asks for the ad of the area; the banner shown stays until the answer comes.
	 */
	public void showAdFor(CoordinateRegion region)
	{
		if(region == null)
			return;

		TaskUtils.cancelIfRunning(adTask, true);

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = Math.round(BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);

		adTask = new PartnerAdTask(PLACEMENT, width, height, region.getCenterLatitude(), region.getCenterLongitude(),
				region.getMaxLatitude() - region.getMinLatitude(), region.getMaxLongitude() - region.getMinLongitude(), this);
		adTask.execute();
	}

	@Override
	public void onAdLoadSuccess(PartnerAd loadedAd)
	{
		adTask = null;
		ad = loadedAd;

		Picasso.with(getContext()).load(loadedAd.getBannerUrl()).into(this, new Callback()
		{
			@Override
			public void onSuccess()
			{
				setVisibility(VISIBLE);
			}

			@Override
			public void onError()
			{
				onAdLoadFailure();
			}
		});
	}

	@Override
	public void onAdLoadFailure()
	{
		adTask = null;
		ad = null;
		setVisibility(GONE);
	}

	@Override
	public void onAdLoadCancelled()
	{
		adTask = null;
	}

	private void openAd()
	{
		if(ad == null)
			return;

		Intent intent = new Intent(getContext(), WebActivity.class);
		intent.putExtra("com.aldevex.URL", ad.getLink());
		getContext().startActivity(intent);
	}
}
