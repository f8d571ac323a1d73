package cc.raldebex.raldebex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.raldebex.raldebex.R;
import cc.raldebex.raldebex.model.City;
import cc.raldebex.raldebex.util.DensityUtil;
import cc.raldebex.raldebex.view.wheel.adapters.AbstractWheelAdapter;
import cc.raldebex.raldebex.view.wheel.widget.OnWheelChangedListener;
import cc.raldebex.raldebex.view.wheel.widget.WheelView;

import java.util.List;

/**
 * Bottom menu with up to three linked wheels, province, city and area, over a City tree in which
 * each City holds its children in Data. setlistCity must run before the view is created, because
 * it builds the adapters from the first branch. init() attaches them, slides the menu in and
 * applies any selection stored by setShowCity. Turning the province wheel rebuilds the city and
 * area adapters, and turning the city wheel rebuilds the area adapter. OK passes the three current
 * items to the listener, and every close path animates out before removing the fragment.
 */
public class CityMenuDialog extends BaseDialogFragment {

	List<City> Citys;
	
	CityWheelAdapter ProvinceAdapter;
	CityWheelAdapter CityAdapter;
	CityWheelAdapter AreaAdapter;
	boolean isShowCity = true;
	boolean isShowArea = true;
	
	View flBackground;
	Button btnCityOK;

	WheelView wvProvince;
	WheelView wvCity;
	WheelView wvArea;
	RelativeLayout rlMenu;

	String provinceName;
	String cityName;
	String areaName;
	
	SelectCityOKListener cityOKListener;

	public interface SelectCityOKListener {
		public abstract void CityOk(City province, City city, City area);
	}

	public void setSelectCityOKListener(SelectCityOKListener listener) {
		cityOKListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return init();
	}

	public void isShowCity(boolean isShowCity) {
		this.isShowCity = isShowCity;
		// Hiding the city wheel also hides the area wheel. A later isShowArea(true) turns the area
		// back on, so call order matters.
		if (!isShowCity) this.isShowArea = false;
	}

	public void isShowArea(boolean isShowArea) {
		this.isShowArea = isShowArea;
	}
	
	public View init() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_wheel_city_menu, null);
		flBackground = view.findViewById(R.id.flbackground);
		rlMenu = view.findViewById(R.id.Menu);
		btnCityOK = view.findViewById(R.id.btnCityOK);
		wvProvince = view.findViewById(R.id.WheelView1);
		wvCity = view.findViewById(R.id.WheelView2);
		wvArea = view.findViewById(R.id.WheelView3);
		
		initWheel(wvProvince);
		initWheel(wvCity);
		initWheel(wvArea);
		// Only the province and city wheels drive the others; the area wheel is the leaf.
		wvProvince.addChangingListener(onWheelChangedListener);
		wvCity.addChangingListener(onWheelChangedListener);
		
		btnCityOK.setOnClickListener(onClick_CityOK);
		flBackground.setOnClickListener(onClickListener);
		
		wvProvince.setViewAdapter(ProvinceAdapter);
		wvCity.setViewAdapter(CityAdapter);
		wvArea.setViewAdapter(AreaAdapter);
		
		wvCity.setVisibility(isShowCity ? View.VISIBLE : View.GONE);
		wvArea.setVisibility(isShowArea ? View.VISIBLE : View.GONE);
		
		// Starts one screen height below its place and slides up to 0. On a 1920 px tall screen,
		// the menu moves from y 1920 to 0 over ANIM_TIME ms.
		TranslateAnimation trAnimation = new TranslateAnimation(
				0,
				0,
				DensityUtil.getScreenHeight(getActivity()),
				0);
		trAnimation.setDuration(ANIM_TIME);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(ANIM_TIME);
		rlMenu.startAnimation(trAnimation);
		flBackground.startAnimation(alphaAnimation);
		
		// Applies any names saved before the wheels existed. With a null province name, it just
		// stores the values again.
		setShowCity(provinceName, cityName, areaName);
		return view;
	}

	public void initWheel(WheelView wheel) {
		wheel.setVisibleItems(5);
		wheel.setWheelBackground(R.drawable.wheel_bg_holo);
		wheel.setWheelForeground(R.drawable.wheel_val_holo);
		wheel.setShadowColor(0xffffffff, 0x88ffffff, 0x00ffffff);
		// Each wheel gets a third of the screen width; for example, 1080 px gives 360 px.
		wheel.getLayoutParams().width = (DensityUtil.getScreenWidth(getActivity()) / 3);
	}

	public void close() {
		TranslateAnimation trAnimation = new TranslateAnimation(
				0,
				0,
				0,
				DensityUtil.getScreenHeight(getActivity()));
		trAnimation.setDuration(ANIM_TIME);
		// The fragment is removed only when the slide-out ends, so the exit animation stays
		// visible.
		trAnimation.setAnimationListener(CloasMenuAnimationListener);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(ANIM_TIME);
		flBackground.startAnimation(alphaAnimation);
		rlMenu.startAnimation(trAnimation);
	}

	@Override
	public void dismiss() {
		// Back key presses and dismiss() calls both animate out instead of closing at once.
		close();
	}

	public void setShowCity(String provinceName, String cityName, String areaName) {
		// The wheels exist only after init(). Before that, or with a null province name, the names
		// are stored for init() to apply.
		if (!(wvProvince == null || wvProvince.getViewAdapter() == null) && provinceName != null) {
			int pIndex = getCityIndex(Citys, provinceName);
			// Each lookup falls back to index 0, so an unknown city name selects the first city of
			// the chosen province.
			int cIndex = getCityIndex(Citys.get(pIndex).Data, cityName);
			int aIndex = getCityIndex(Citys.get(pIndex).Data.get(cIndex).Data, areaName);
			wvProvince.setCurrentItem(pIndex);
			wvCity.setCurrentItem(cIndex);
			wvArea.setCurrentItem(aIndex);
		} else {
			// Wheels not ready yet: remember the selection and apply it in init()
			this.provinceName = provinceName;
			this.cityName = cityName;
			this.areaName = areaName;
		}
	}
	
	public int getCityIndex(List<City> Citys, String cityName) {
		// A null list and a name with no exact, case-sensitive match both yield 0.
		if (Citys == null) return 0;
		City city = null;
		int i = 0;
		for (City c : Citys) {
			if (c.Name.equals(cityName)) {
				city = c;
				break;
			}
			i++;
		}
		if (city == null) return 0;
		return i;
	}
	
	public void setlistCity(List<City> citys) {
		this.Citys = citys;
		// Needs a non-empty list whose first province has at least one city; otherwise get(0)
		// throws.
		ProvinceAdapter = new CityWheelAdapter(getActivity(), Citys);
		CityAdapter = new CityWheelAdapter(getActivity(), Citys.get(0).Data);
		AreaAdapter = new CityWheelAdapter(getActivity(), Citys.get(0).Data.get(0).Data);
	}

	Animation.AnimationListener CloasMenuAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Allowing state loss lets the dismissal go through even if the activity saved its
			// state during the animation.
			dismissAllowingStateLoss();
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			close();
		}
	};
	
	OnWheelChangedListener onWheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			switch (wheel.getId()) {
			case R.id.WheelView1:
				CityAdapter = new CityWheelAdapter(getActivity(), Citys.get(newValue).Data);
				// Stores the province index on the city wheel so the WheelView2 branch knows which
				// province's children to read.
				wvCity.setTag(newValue);
				wvCity.setViewAdapter(CityAdapter);
				getCurrentItem(Citys.get(newValue).Data);
				wvCity.setCurrentItem(0);
				// A province with no child list gets an area adapter with zero items.
				if (Citys.get(newValue).Data == null) {
					AreaAdapter = new CityWheelAdapter(getActivity(), null);
					wvArea.setViewAdapter(AreaAdapter);
					wvArea.setCurrentItem(0);
				} else {
					AreaAdapter = new CityWheelAdapter(getActivity(), Citys.get(newValue).Data.get(0).Data);
					wvArea.setViewAdapter(AreaAdapter);
					wvArea.setCurrentItem(0);
				}
				break;
			case R.id.WheelView2:
				// Without a tag, because the province wheel has not moved yet, province 0 is
				// assumed.
				int provinceIndex = wvCity.getTag() == null ? 0 : (int) wvCity.getTag();
				AreaAdapter = new CityWheelAdapter(getActivity(), Citys.get(provinceIndex).Data.get(newValue).Data);
				wvArea.setViewAdapter(AreaAdapter);
				wvArea.setCurrentItem(0);
				break;
			default:
				break;
			}
		}
		
		public int getCurrentItem(List<City> cities) {
			int index = cities != null && cities.size() >= 3 ? 2 : 0;
			if (index == 0) index = cities != null && cities.size() >= 2 ? 1 : 0;
			return index;
		}
	};
	
	View.OnClickListener onClick_CityOK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (cityOKListener != null) {
				// For a province without children, the adapters hold null lists, so city and area
				// reach the listener as null.
				City province = (City) ProvinceAdapter.getItem(wvProvince.getCurrentItem());
				City city = (City) CityAdapter.getItem(wvCity.getCurrentItem());
				City area = (City) AreaAdapter.getItem(wvArea.getCurrentItem());
				cityOKListener.CityOk(province, city, area);
			}
			// Closes whether or not a listener is set.
			close();
		}
	};

	/**
	 * Shows one level of the tree; a null list counts as zero items.
	 */
	class CityWheelAdapter extends AbstractWheelAdapter {

		List<City> Citys;

		protected CityWheelAdapter(Context context, List<City> Citys) {
			this.Citys = Citys;
		}

		@Override
		public int getItemsCount() {
			if (Citys != null) { return Citys.size(); }
			return 0;
		}

		public Object getItem(int index) {
			if (Citys != null) return Citys.get(index);
			return null;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_wheel_text, null);
			((TextView) convertView).setText(Citys.get(index).Name);
			return convertView;
		}
	}
	
	

}
