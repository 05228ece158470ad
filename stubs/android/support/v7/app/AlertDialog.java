package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog, of which only the Builder is used. The Builder
 * keeps its obfuscated method names and builds a framework AlertDialog.
 */
public final class AlertDialog
{
	private AlertDialog()
	{
	}

	public static class Builder
	{
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context)
		{
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** A setter whose argument the obfuscation dropped; it changes nothing. */
		public Builder a()
		{
			return this;
		}

		/** setMessage */
		public Builder b(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** setPositiveButton, with the framework's OK label */
		public Builder a(DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** setNegativeButton, with the framework's Cancel label */
		public Builder b(DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** setOnCancelListener */
		public Builder a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		/** setView */
		public Builder a(View view)
		{
			builder.setView(view);
			return this;
		}

		/** create */
		public android.app.AlertDialog b()
		{
			return builder.create();
		}
	}
}
