/*
 * Turns the text body of an HTTP response into a success flag and an optional message. onProcess
 * reads the response and stores both values, and callers read them afterwards through isOk and
 * getMessage.
 */
package de.evlator.gong.model.session;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

class SessionTaskSubscription extends HttpClientTask {

  private String aOutMessage;
  private boolean aOutOk;

  @Override
  public void onProcess(InputStream aInput) throws IOException {
    try {
      // The whole stream is read as one string. A reply "false:text" gives a false flag and the
      // message "text". A bare "true" leaves the message null. The words are compared without
      // regard to case.
      String aText = StreamUtil.getContent(aInput);
      String aError = null;
      boolean aOk = false;
      int i;

      // Antwort hat die Form "true" / "false", optional gefolgt von ":Meldung"
      if ((i = aText.indexOf(':')) >= 0) {
        aError = aText.substring(i + 1);
        aText = aText.substring(0, i);
      }

      if (aText.equalsIgnoreCase("true")) {
        aOk = true;
      } else if (aText.equalsIgnoreCase("false")) {
        aOk = false;
      } else {
        aOk = false;
        aError = "Es ist ein Fehler bei der Überprüfung aufgetreten";
      }

      aOutOk = aOk;
      aOutMessage = aError;

    } catch (Throwable e) {
      // Any throwable switches the task to a processing failure. A generic message is stored only
      // if no message was stored before.
      Log.e(this, e);

      setErrorState(HttpClientTaskState.FailureProcessing);

      if (aOutMessage == null) {
        aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
      }
    }
  }

  public boolean isOk() {
    return aOutOk;
  }

  public String getMessage() {
    return aOutMessage;
  }
}
