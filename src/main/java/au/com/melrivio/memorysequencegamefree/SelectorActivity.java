/*
 * Shows the style-selection screen and starts MainActivity carrying the chosen GameStyle. Each
 * public click handler takes a View, the signature Android needs for a layout onClick binding, and
 * hands one style to loadGame.
 */
package au.com.melrivio.memorysequencegamefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import au.com.melrivio.memorysequencegamefree.Globals.GameStyle;

public class SelectorActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selector);
	}
	
	public void clickGameOrdered(View view)
	{
		loadGame(GameStyle.ORDERED);
	}
	public void clickGameRandom(View view)
	{
		loadGame(GameStyle.RANDOM);
	}
	public void clickGameRandomLong(View view)
	{
		loadGame(GameStyle.RANDOM_LONG);
	}
	
	private void loadGame(GameStyle gameStyle)
	{
		Intent myIntent = new Intent(this, MainActivity.class);
		// An enum is Serializable, so the receiver must read it back under INTENT_STYLE with
		// getSerializableExtra.
		myIntent.putExtra(Globals.INTENT_STYLE, gameStyle);
		this.startActivity(myIntent);
	}
}
