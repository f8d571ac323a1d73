/*
 * Abstract dialog base holding a title and a StringAdapter that supplies item text, selection and
 * click handling; dismiss() runs the subclass's close() first, then notifies the adapter.
 */
package cc.raldebex.raldebex.dialog;

public abstract  class BaseListDialogFragment extends BaseDialogFragment {

	public interface StringAdapter {
		int getCount();
		CharSequence getItemString(int position);
		boolean isSelect(int position);
		void onClick(int position);
		void dismiss();
	}

	StringAdapter mStringAdapter;

	public void setStringAdapter(StringAdapter stringAdapter) {
		mStringAdapter = stringAdapter;
	}

	String Title;

	public void setTitle(String title) {
		Title = title;
	}

	@Override
	public void dismiss() {
		close();
		if (mStringAdapter != null)
			mStringAdapter.dismiss();
	}

	public abstract void close();

}
