/*
 * Builds an Android screen in code that turns a 24-hour opioid dose in mg into equivalent doses of
 * the agents listed in the opioids resource array, cut by a user-chosen percentage. Each input
 * changes its own piece of state and then rebuilds the result text with generateTable: the dose
 * field changes the text, the agent spinner changes opioidindex, and the reduction slider changes
 * reduction. The dose, agent index and reduction are saved in the instance-state bundle and read
 * back in onCreate. Unless a separate ad-free package is installed, an AdMarvel banner is
 * requested first, and the Google banner is loaded only when that request fails.
 */
package com.ixvidor.opioidconverter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class OpioidConverterActivity extends Activity implements AdMarvelView.AdMarvelViewListener {
	
	/**
	 * Percentage from 0 to 100 taken off each converted dose; kept in step with the slider and the
	 * mgtv label, and saved across recreation.
	 */
	private int reduction=25; //default reduction
	private EditText et;
	private ScrollView sv;
	private LinearLayout rootll;
	private TextView tv2;
	private SeekBar slider;
	private TextView mgtv;
	private Spinner spinner;
	/**
	 * Spinner position of the agent the entered dose is in; generateTable treats 0 as no agent
	 * chosen.
	 */
	private int opioidindex=0;
	private AdView adView;
	private AdMarvelView adMarvelView;
	/**
	 * Static, so one value is shared by every instance; set in onCreate and read by the ad
	 * callbacks and onDestroy.
	 */
	public static boolean adfree=false;

/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		try {
			// getPackageInfo throws when the named package is not installed, so reaching the next
			// line means the package is present and ads are turned off.
			getPackageManager().getPackageInfo("com.ixvidor.anesthesiologist.adfree", 0);
			adfree=true;
		} catch (Exception e) {
			adfree=false;
		}
		
		sv = new ScrollView(this);
		sv.setLayoutParams(fill);
	    
	    rootll = new LinearLayout (this);
	    rootll.setLayoutParams(fill);	
	    rootll.setOrientation(LinearLayout.VERTICAL);
	    sv.addView(rootll);
	    
	    setContentView(sv);
	
	    TextView tv = new TextView (this);
	    tv.setTextSize(16);
	    tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    tv.setText("\nPlease enter the 24 hour total opioid in mg, the agent used, and dose reduction for incomplete cross tolerance (generally 25-75%):\n");
	    rootll.addView(tv);
	    
	    LinearLayout hll = new LinearLayout (this);
	    hll.setLayoutParams(fillWwrapH);
	    hll.setGravity(Gravity.CENTER_HORIZONTAL);
	    hll.setOrientation(LinearLayout.HORIZONTAL);

	    
	    et = new EditText (this);
	    et.setGravity(Gravity.CENTER_HORIZONTAL);
	    et.setWidth(80);
	    et.setMaxEms(10);
	    et.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    // Every edit of the dose rebuilds the table; this relies on no text reaching et before tv2
	    // is created further down, since restored text is set only at the end of onCreate.
	    et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				tv2.setText("\n"+generateTable()+"\n");				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	    hll.addView(et);
	    
	    // Reduction is restored before mgtv and the slider are set up, so both show the saved
	    // value rather than the default 25.
	    if (savedInstanceState!=null) reduction=savedInstanceState.getInt("reduction");
	    mgtv=new TextView (this);
	    mgtv.setGravity(Gravity.CENTER_HORIZONTAL);
	    mgtv.setTextSize(16);
	    mgtv.setText("mg     " + Integer.toString(reduction) + "% reduction");
	    hll.addView(mgtv);
	 
	    rootll.addView(hll);
	    
	    spinner = new Spinner(this);
	    spinner.setPrompt("Select an opioid");
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.opioids, android.R.layout.simple_spinner_item); 
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		rootll.addView(spinner);
		// Selection events set opioidindex and redraw; position 0 of the opioids array yields the
		// "Opioid must be specified." message.
		spinner.setOnItemSelectedListener(new OpioidSelectedListener());
		
		slider = new SeekBar(this);
		slider.setFocusable(true);
		slider.setLayoutParams(fill);
		// Progress runs 0 to 100, the same range as the reduction percentage.
		slider.setMax(100);
		slider.setOnSeekBarChangeListener(OnSeekBarProgress);
		slider.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar));
		slider.setThumb(getResources().getDrawable(R.drawable.thumb));
		slider.setMinimumHeight(100);
		slider.setMinimumWidth(100);
		// A programmatic setProgress reports touch as false, so the listener leaves reduction and
		// the table unchanged here.
		slider.setProgress(reduction);
		rootll.addView(slider);
	    
		if (!adfree) {
		    try {
				
				adView = new AdView(this);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				rootll.addView(adView);
				
				//AdMarvel
				AdMarvelUtils.enableLogging(true);
				adMarvelView = new AdMarvelView(this);
				adMarvelView.setListener(this);
				adMarvelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				Map<String, Object> targetParams = new HashMap<String, Object>();
				// Looking up this app's own package info is the call that can throw
				// NameNotFoundException; the catch then skips the AdMarvel request and the ad-free
				// link.
				targetParams.put("APP_VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				targetParams.put("KEYWORDS", getPackageName());
				adMarvelView.requestNewAd(targetParams, "YOUR_PARTNER_ID", "YOUR_SITE_ID");
				rootll.addView(adMarvelView);
				
				// The empty left text makes the chooser title read "View  via...".
				rootll.addView(getLine("",Color.GRAY,"Make ad-free and support development - click here","https://market.android.com/details?id=com.ixvidor.anesthesiologist.adfree",-1101,false));
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(getPackageName(),"Error in AdMarvel");
				e.printStackTrace();
			}
		}    
	    
		tv2 = new TextView (this);
		tv2.setTextSize(16);
	    tv2.setGravity(Gravity.RIGHT);
	    // On a fresh start opioidindex is still 0, so this first pass shows the "Opioid must be
	    // specified." message.
	    tv2.setText("\n" + generateTable()+"\n");
	    rootll.addView(tv2);
		
		String disclaimer = "There is wide variability in the dose equivalents published, in particular with starred (*) drugs.  When converting opioids the drug dose should always be reduced by 25-50% and titrated to effect, otherwise overdose may result due to incomplete cross-tolerance between opioids.  Methadone can caue QTc prolongation and conversions are not direct at high doses.  Meperidine is renally excreted and has a metabolite which can lower the seizure threshold.  Tramadol (not included here) has serotonergic effects.  Consultation with a pain specialist is advised.\n\nDisclaimer:  All calculations must be confirmed before use. The author makes no claims of the accuracy of the information contained herein; and these suggested doses are not a substitute for clinical judgement.  Neither Sam Rivera nor any other party involved in the preparation of this program shall be liable for any special, consequential, or exemplary damages resulting in whole or part from any user's use of or reliance upon this material.  Dose calculations based on information found at http://www.globalrph.com/opioidconverter2.htm and the Johns Hopkins website.  PLEASE READ THE DISCLAIMER CAREFULLY BEFORE USING THIS APP. BY USING THIS APP, YOU AGREE TO BE BOUND BY THE TERMS AND CONDITIONS.  Email questions, comments, concerns to support@opioidapp.example";
		TextView tv3 = new TextView (this);
		tv3.setTextSize(12);
	    tv3.setGravity(Gravity.CENTER_HORIZONTAL);
	    tv3.setText(disclaimer);
	    Linkify.addLinks(tv3, Linkify.ALL);
	    rootll.addView(tv3);
	    
	    if (savedInstanceState!=null) {
	    	// Setting the text fires the watcher, which redraws tv2; the spinner's selection
	    	// listener is what updates opioidindex.
	    	et.setText(savedInstanceState.getString("dose"));
	    	spinner.setSelection(savedInstanceState.getInt("opioidindex"));
	    	tv2.setText("\n"+generateTable()+"\n");
	    }
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The raw field text is saved rather than a parsed number, so an empty or partial entry is
		// restored exactly as typed.
		savedInstanceState.putString("dose", et.getText().toString());
		savedInstanceState.putInt("opioidindex", opioidindex);
		savedInstanceState.putInt("reduction", reduction);
	} 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!adfree) {
			try {
				// Both destroy calls share one try, so if adMarvelView.destroy throws,
				// adView.destroy is skipped.
				adMarvelView.destroy();
				adView.destroy();
			} catch (Exception e){}
		}
	}
	
    /**
     * Returns the text shown in tv2. It is either one line per agent from index 1 onward, giving
     * the dose equivalent to the entered one, or one of two messages.
     */
    private String generateTable() {
    	String table = "xx mg Drug name (Conversion factor)\n";
    	if (opioidindex==0) {
    		// Replaces the header entirely, so no partial table is shown.
    		table="Opioid must be specified.";
    	} else {
	    	try {
		    	Resources r=getResources();
		    	int[] equivs=r.getIntArray(R.array.equivalents);
		    	String[] opioids=r.getStringArray(R.array.opioids);
				for (int i = 1; i < opioids.length; i++) {
					// Divides the entered dose by the chosen agent's equivalent, multiplies by the
					// target agent's equivalent and applies the reduction. For example, dose 30,
					// source 10, target 15 and reduction 25 give 0.75 × 3 × 15 = 33.75. An empty
					// or non-numeric field makes Float.valueOf throw.
					float thisequiv = ((100-reduction)/(float)100) * (Float.valueOf(et.getText().toString())/equivs[opioidindex]) * equivs[i];
					// Rounds to three decimals: 33.7549 × 1000 = 33754.9, which rounds to 33755
					// and divides back to 33.755.
					float rndequiv = Math.round(thisequiv * 1000)/(float)1000;
					// The bracketed factor is the stored integer divided by 10, so a stored 15
					// prints as 1.5.
					table += Float.toString(rndequiv) + " mg " + opioids[i] + " (" + Float.toString(equivs[i]/(float)10) + ")\n"; 
				}
	    	} catch (Exception e) {
	    		// Any exception in the loop, including one from the two resource arrays differing
	    		// in length, discards the lines built so far and shows this message instead.
	    		table="Quantity needs to be specified.";
	    	}
    	}
    	return table;
    }
    
    SeekBar.OnSeekBarChangeListener OnSeekBarProgress=new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar s, int progress, boolean touch) {
			// Only user drags change state; programmatic changes such as the initial setProgress
			// are ignored.
			if (touch)
			{
				// Values 99 and 100 both become 100, so reaching 99 already gives a full 100%
				// reduction.
				if (progress>98) {
					reduction=100;
					mgtv.setText("mg     " + Integer.toString(reduction) + "% reduction");
					tv2.setText("\n"+generateTable()+"\n");		
				} else {
					reduction=progress;
					mgtv.setText("mg     " + Integer.toString(reduction) + "% reduction");
					tv2.setText("\n"+generateTable()+"\n");		
				}
			}
		}
	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
	
		@Override
		public void onStopTrackingTouch(SeekBar s) {
		}
	};
	
    /**
     * Declared as an inner class so it can write opioidindex and tv2 of the enclosing activity.
     */
    public class OpioidSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          opioidindex=pos;
          tv2.setText("\n"+generateTable()+"\n");
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    
 	/**
 	 * Each is a single shared instance; every view given one holds the same object, so changing
 	 * its fields changes them for all of those views.
 	 */
 	final static ViewGroup.LayoutParams wrap=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	final static ViewGroup.LayoutParams fillWwrapH=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	final static ViewGroup.LayoutParams wrapWfillH=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
	final static ViewGroup.LayoutParams fill=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	//use this for separators with a link
	private LinearLayout getLine(String left, int leftcolor,String right, final String rightlink, int id, boolean underline) {
		LinearLayout line = new LinearLayout (this);
		line.setOrientation(LinearLayout.VERTICAL);
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		line.setId(id);
		
		RelativeLayout rline = new RelativeLayout(this);
		rline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TextView t_left = new TextView (this);
		t_left.setTextColor(leftcolor);
		t_left.setText(left);
		t_left.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rline.addView(t_left);
		RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams)t_left.getLayoutParams();
		tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -2);
		t_left.setLayoutParams(tlp);
	
		TextView t_right = new TextView (this);
		t_right.setText(right);
		t_right.setTextColor(Color.CYAN);
		t_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(rightlink);
				Intent uriInt = new Intent(Intent.ACTION_VIEW,uri);
				// The chooser lets the user pick which app handles the ACTION_VIEW intent for
				// rightlink, with the left text placed in the chooser title.
				startActivity(Intent.createChooser(uriInt, "View "+left+" via..."));
				
			}
		});
		t_right.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rline.addView(t_right);
		RelativeLayout.LayoutParams trp = (RelativeLayout.LayoutParams)t_right.getLayoutParams();
		trp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -2);
		t_right.setLayoutParams(trp);
		
		line.addView(rline);
		
		if (underline) {
			View ruler = new View (this);
			ruler.setBackgroundColor(Color.DKGRAY);
			line.addView(ruler,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
		}
		return line;
	}

	@Override
	public void onClickAd(AdMarvelView view, String url) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onExpand() {
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView view, int errorCode,
			AdMarvelUtils.ErrorReason reason) {
		// fall back to the Google banner when AdMarvel has no ad
		if (!adfree) {
			try {
				// This is the only place the Google banner is loaded, so it stays empty until
				// AdMarvel reports a failure.
				AdRequest adReq= new AdRequest.Builder().build();
				adView.loadAd(adReq);
			} catch (Exception e) {
			}	
		}
	}

	@Override
	public void onReceiveAd(AdMarvelView view) {
		if (!adfree) {
			// Removes the Google banner once AdMarvel has an ad, so only one banner occupies the
			// layout.
			rootll.removeView(adView);
		}
	}

	@Override
	public void onRequestAd(AdMarvelView view) {
	}
}
