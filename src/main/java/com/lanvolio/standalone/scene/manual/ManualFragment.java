package com.lanvolio.standalone.scene.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import lib.app.core.adapter.ManualAdapter;
import core.common.app.data.Localizer;
import core.common.app.model.OptionItem;
import core.common.app.util.BitmapUtils;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.utils.BaseDeviceFragment;

import java.util.List;

public class ManualFragment extends BaseDeviceFragment
{
	/** 매뉴얼 이미지 - 1번 탭 */
	final private static int[] manualPages1 = {R.drawable.manual_1_01, R.drawable.manual_1_02,
		R.drawable.manual_1_03, R.drawable.manual_1_04};

	/** 매뉴얼 이미지 - 2번 탭 */
	final private static int[] manualPages2 = {R.drawable.manual_2_01, R.drawable.manual_2_02,
		R.drawable.manual_2_03, R.drawable.manual_2_04};

	/** 어댑터 */
	private ManualAdapter adapter;

	/** 1번 매뉴얼 보기단추 */
	private Button typeOneButton;

	/** 2번 매뉴얼 보기단추 */
	private Button typeTwoButton;

	/** The tab shown (1 or 2); pages loaded for the other one are dropped. */
	private int shownType = 0;

	/**
	 * 이미지 현시
	 *
	 * @param msg 메인쓰레드에 보내여진 이미지읽기 현시통보메시지(43280)
	 */
	private void showBitmap(Message msg)
	{
		// Set when the fragment is being replaced. Bitmaps still arriving from the worker after
		// that, or after a switch to the other tab, are dropped instead of being added to the
		// cleared adapter.
		if(destroyed || msg.arg1 != shownType) {
			return;
		}

		// 이미지 현시
		Bitmap bitmap = (Bitmap)msg.obj;
		// A page that failed to load is skipped, but the list is still refreshed.
		if(bitmap != null) {
			adapter.addBitmap(bitmap);
		}

		// 현시 새롭게
		adapter.notifyDataSetChanged();
	}

	/**
	 * 이미지 읽기
	 *
	 * @param msg 부만들기쓰레드에 보내여진 이미지읽기요청통보메시지(43280)
	 */
	private void loadImages(Message msg)
	{
		int[] manualPages = manualPages1;
		// Any type other than 1 shows the second tab's pages.
		if(msg.arg1 != 1) {
			manualPages = manualPages2;
		}

		// Each page is posted as soon as it loads, so the list fills one page at a time in array
		// order.
		for (int resId : manualPages) {
			postMainMessageArgs(43280, msg.arg1, 0, BitmapUtils.loadBitmap(resId));
		}
	}

	/**
	 * 새로 읽기
	 *
	 * @param type 1번 매뉴얼(1) 또는 2번 매뉴얼(2)
	 */
	private void selectType(int type)
	{
		// The button of the tab being shown is disabled, so the same pages cannot be reloaded.
		typeOneButton.setEnabled(type != 1);
		typeTwoButton.setEnabled(type != 2);

		// Cleared before the request, so pages of the previous tab are not mixed with the new
		// ones.
		adapter.clear();
		shownType = type;
		postWorkerMessageArgs(43280, type, 0, null);
	}

	/**
	 * The same code 43280 serves two purposes: the load request on the worker thread, and each
	 * loaded page on the main thread.
	 */
	@Override
	protected void handleWorkerMessage(Message msg)
	{
		// 부만들기쓰레드의 목표통보메시지봉사
		if(msg.what == 43280) {
			// 이미지 읽기
			loadImages(msg);
		}
	}

	@Override
	protected void handleMainMessage(Message msg)
	{
		// 메인쓰레드의 목표통보메시지봉사
		if(msg.what == 43280) {
			// 이미지 현시
			showBitmap(msg);
		}
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_manual;
	}

    @Override
    public void setPageMode(int mode) {

    }

    @Override
	protected void setupContent(ViewGroup rootView)
	{
		// Without a context, none of the views are set up.
		Context ctx = getContext();
		if(ctx == null)
			return;

		// fragment제목 설정
		TextView tv = rootView.findViewById(R.id.title_text);
		tv.setText(Localizer.get("l10n_contents_title_manual"));

		// 1번 매뉴얼보기 단추 설정
		typeOneButton = rootView.findViewById(R.id.manual_type_1_btn);
		typeOneButton.setText(Localizer.get("l10n_manual_tab_1"));
		typeOneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectType(1);
			}
		});

		// 2번 매뉴얼보기 단추 설정
		typeTwoButton = rootView.findViewById(R.id.manual_type_2_btn);
		typeTwoButton.setText(Localizer.get("l10n_manual_tab_2"));
		typeTwoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectType(2);
			}
		});
		
		// 목록보기 Adapter 설정
		adapter = new ManualAdapter(ctx);
		ListView listView = rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);

		// 부만들기쓰레드, 메인쓰레드 message handler 설정
		setupHandlers(true);

		// 1번 매뉴얼 읽기
		selectType(1);
	}

	@Override
	public boolean canReplaceWith(BaseDeviceFragment newFragment)
	{
		// 파괴됨표식
		destroyed = true;

		// 화면에 현시된 이미지 free시키기
		adapter.clear();
		return true;
	}

	@Override
	public int getMenuPlace()
	{
		return 4;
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
