/*
 * Handles the admin password step of the first-launch pager. Typing in either field toggles the
 * next button through afterTextChanged, and the button or the keyboard action on the second field
 * calls validatePasswords. When both passwords match, it starts the single CreateUserTask, which
 * reads the password on the UI thread, creates the admin user in the repository and re-enables
 * next. A later click, finding the loading layout visible, advances mPager by one page.
 */
package fr.zenbefen.blueeo.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.blueeo.utils.AnimationUtils;
import fr.zenbefen.blueeo.view.EoViewPager;

public class FirstLuanch3Fragment
  extends FirstLaunchBaseFragment
  implements View.OnClickListener, TextWatcher
{
  private EoViewPager mPager;
  /**
   * An AsyncTask can run only once, so this single instance also keeps the admin user from being
   * created twice.
   */
  private CreateUserTask task = new CreateUserTask();
  
  public void afterTextChanged(Editable editable)
  {
    EditText password1 = (EditText)getView().findViewById(R.id.et_passwd1);
    EditText password2 = (EditText)getView().findViewById(R.id.et_passwd2);
    Button nextButton = (Button)getView().findViewById(R.id.bt_next);
    // Next is enabled only while both fields are non-empty; whether they are equal is checked
    // later in validatePasswords.
    if ((!StringUtils.isNullOrEmpty(password1.getText().toString())) && (!StringUtils.isNullOrEmpty(password2.getText().toString())))
    {
      nextButton.setEnabled(true);
      return;
    }
    nextButton.setEnabled(false);
  }
  
  public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
  
  public void onClick(View view)
  {
    // 0 is View.VISIBLE: the loading layout is shown only after validation has started the task,
    // so a click at that point means advance, not validate.
    if (((LinearLayout)getView().findViewById(R.id.ll_loading)).getVisibility() == 0)
    {
      this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
      return;
    }
    validatePasswords();
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_firstlaunch3, container, false);
    ((EditText)view.findViewById(R.id.et_passwd1)).addTextChangedListener(this);
    EditText password2 = (EditText)view.findViewById(R.id.et_passwd2);
    password2.addTextChangedListener(this);
    password2.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
      {
        FirstLuanch3Fragment.this.validatePasswords();
        // Returning false leaves the editor action to its default handling after validation.
        return false;
      }
    });
    ((Button)view.findViewById(R.id.bt_next)).setOnClickListener(this);
    return view;
  }
  
  public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
  
  // Creates the admin user when both passwords match, otherwise clears the fields
  private void validatePasswords()
  {
    TextView alertView = (TextView)getView().findViewById(R.id.tv_alert);
    EditText password1 = (EditText)getView().findViewById(R.id.et_passwd1);
    EditText password2 = (EditText)getView().findViewById(R.id.et_passwd2);
    // Any status other than PENDING means the task has already started or finished, so repeated
    // submits are ignored.
    if (this.task.getStatus() != AsyncTask.Status.PENDING) {
      return;
    }
    // Example: abc and abc start the task; abc and abd, or two empty fields, show the mismatch
    // error, clear both fields and refocus the first.
    if ((!StringUtils.isNullOrEmpty(password1.getText().toString())) && password1.getText().toString().equals(password2.getText().toString()))
    {
      AnimationUtils.visToInvis((LinearLayout)getView().findViewById(R.id.ll_content), (LinearLayout)getView().findViewById(R.id.ll_loading));
      ((ProgressBar)getView().findViewById(R.id.pb_licence)).setVisibility(0);
      ((Button)getView().findViewById(R.id.bt_next)).setEnabled(false);
      this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      return;
    }
    alertView.setText(getActivity().getApplicationContext().getResources().getString(R.string.err_pass_nomatch));
    password1.setText("");
    password2.setText("");
    password1.requestFocus();
  }
  
  public void setEoViewPager(EoViewPager mPager)
  {
    this.mPager = mPager;
  }
  
  class CreateUserTask
    extends AsyncTask<Void, Integer, Void>
  {
    String password;
    
    CreateUserTask() {}
    
    protected Void doInBackground(Void... params)
    {
      // Creates the user named by the login_admin string, with the captured password and level 4.
      FirstLuanch3Fragment.this.utilisateurRepository.createUtilisateur(FirstLuanch3Fragment.this.getResources().getString(R.string.login_admin), this.password, 4);
      return null;
    }
    
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      if (FirstLuanch3Fragment.this.getActivity() != null)
      {
        ((Button)FirstLuanch3Fragment.this.getView().findViewById(R.id.bt_next)).setEnabled(true);
        ((TextView)FirstLuanch3Fragment.this.getView().findViewById(R.id.tv_welcome_loading)).setText(R.string.tv_welcome_loaded_pass);
        ((ProgressBar)FirstLuanch3Fragment.this.getView().findViewById(R.id.pb_licence)).setProgress(100);
      }
    }
    
    protected void onPreExecute()
    {
      super.onPreExecute();
      // The password is captured here on the UI thread because doInBackground runs off it and must
      // not read the view.
      this.password = ((EditText)FirstLuanch3Fragment.this.getView().findViewById(R.id.et_passwd1)).getText().toString();
    }
    
    protected void onProgressUpdate(Integer... values)
    {
      ((ProgressBar)FirstLuanch3Fragment.this.getView().findViewById(R.id.pb_licence)).setProgress(values[0].intValue());
    }
  }
}
