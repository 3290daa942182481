/*
 * Holds a home and away score, given as numbers or parsed from push message text. Parsing takes
 * the first "digits-digits" run in the text and reads each side with ReaderJson.tidyAndParseInt.
 * When nothing matches, it logs an error and leaves both scores at zero.
 */
package com.mimenix.tournamental.data;

import android.util.Log;

import com.mimenix.tournamental.util.ReaderJson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewScore
{
    public int scoreHome;
    public int scoreAway;

    public NewScore(int aScoreHome, int aScoreAway)
    {
        setScores(aScoreHome, aScoreAway);
    }

    public NewScore(String strPushScoreText) {
        // pattern:
        // scoreHome {-} scoreAway
        String pattern = "([0-9]+)" + "\\-" + "([0-9]+)";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(strPushScoreText);
        if (m.find()) {
            String strScoreHome = m.group(1);
            String strScoreAway = m.group(2);
            setScores(ReaderJson.tidyAndParseInt(strScoreHome), ReaderJson.tidyAndParseInt(strScoreAway));
        }
        else
        {
            Log.e("NewResult", "no match in Push Message:" + strPushScoreText);
        }
    }

    void setScores(int aScoreHome, int aScoreAway)
    {
        scoreHome = aScoreHome;
        scoreAway = aScoreAway;
    }

}
