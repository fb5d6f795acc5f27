// Stand-in for the Maoni feedback library's Handler: checks the form, follows the screen's life and
// receives the feedback when the user sends it.
package org.rm3l.maoni.common.contract;

import android.os.Bundle;
import android.view.View;

import org.rm3l.maoni.common.model.Feedback;

public interface Handler {
    boolean validateForm(View wholeFeedbackForm);

    void onCreate(View wholeFeedbackForm, Bundle savedInstanceState);

    void onDismiss();

    boolean onSendButtonClicked(Feedback feedback);
}
