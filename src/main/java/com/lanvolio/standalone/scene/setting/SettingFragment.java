/*
 * Builds a settings list with an optional P2P server switch row and an app version row, and cycles
 * the selected P2P server when the switch row is tapped. setupContent creates the adapter and
 * fills it through refreshItems before attaching it to the list view. A tap on an item of type 1
 * calls switchP2pServer, which advances the index, stores it and rebuilds the rows. Type 1 marks
 * the switch row and type 0 the version row.
 */
package com.lanvolio.standalone.scene.setting;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import lib.app.core.adapter.SettingAdapter;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.data.P2pServerList;
import core.common.app.data.PrefsHelper;
import core.common.app.model.OptionItem;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseDeviceFragment;

import java.util.List;

public class SettingFragment extends BaseDeviceFragment
{
	/** 설정목록 adapter */
	private SettingAdapter adapter;

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_setting;
	}

	@Override
	public int getMenuPlace()
	{
		return 3;
	}

	/**
	 * P2P서버선택의뢰
	 */
	private void switchP2pServer()
	{
		// 선정된 서버번호에 1을 더한다.
		int index = DeviceRegistry.getP2pServerIndex() + 1;

		// 구성된 목록보다 선정된 서버번호가 더 크면 0번으로 돌아간다.
		if(index >= P2pServerList.servers.length)
			index = 0;

		// 선정된 서버번호를 저장한다.
		SharedPreferences pref = PrefsHelper.getPreferences(getContext());
		// The index wraps, so with three servers index 2 becomes 0. It is stored both in the
		// preferences and in DeviceRegistry. apply() writes the preference in the background.
		pref.edit().putInt("p2pServerIndex", index).apply();
		DeviceRegistry.setP2pServerIndex(index);

		// 목록새롭게
		refreshItems();
		// refreshItems replaces the adapter's items; this call makes the list redraw with the new
		// server label.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 목록새롭게
	 */
	private void refreshItems()
	{
		// 목록 free시키기
		adapter.clear();

        // P2P 서버번호현시
		if(P2pServerList.servers.length > 1) {
			// The switch row is added only when more than one server is configured, so with a
			// single server no type 1 row exists and taps never switch.
			SettingAdapter.Item item = new SettingAdapter.Item(1);

			item.title = Localizer.get("l10n_p2p_switch");
			// The label key is built from the current index; index 2, for example, looks up
			// "l10n_p2p_switch_2".
			item.value = Localizer.get("l10n_p2p_switch_" + DeviceRegistry.getP2pServerIndex());

			adapter.addItem(item);
		}

        // 판본 현시
		PackageInfo packInfo;
		try {
			packInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

			SettingAdapter.Item item = new SettingAdapter.Item(0);

			item.title = Localizer.get("l10n_version");
			// Joins name and code with a dot; versionName "1.4" and versionCode 12 give "1.4.12".
			item.value = packInfo.versionName + "." + packInfo.versionCode;

			adapter.addItem(item);
		}
		catch(PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version row is left out and the list holds only the
			// switch row, if any.
			e.printStackTrace();
		}
	}

	@Override
	protected void setupContent(ViewGroup rootView)
	{
		// fragment제목 설정
		TextView tv = rootView.findViewById(R.id.title_text);
		tv.setText(Localizer.get("l10n_contents_title_setting"));

		adapter = new SettingAdapter(getContext());
		// Items are filled before the adapter is attached, so the first layout already shows them.
		refreshItems();

		ListView listView = rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SettingAdapter.Item item = (SettingAdapter.Item)adapter.getItem(position);
				// Only the switch row reacts; tapping the version row does nothing.
				if(item.type == 1) {
					// P2P서버선택의뢰
					switchP2pServer();
				}
			}
		});
	}

	@Override
	public void setPageMode(int mode)
	{

	}

	@Override
	public List<OptionItem> getOptionItems()
	{
		return null;
	}

	@Override
	public String getPageTitle()
	{
		return null;
	}
}
