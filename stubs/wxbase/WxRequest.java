// Stand-in for the WeChat SDK's base request. checkArgs and toIntent are the stand-in's own.
package wxbase;

import android.content.Intent;

public abstract class WxRequest {

    public abstract int getType();

    /** Whether the request's own fields are complete enough to send. */
    public abstract boolean checkArgs();

    /** Writes the request's fields into the intent that goes to WeChat. */
    public abstract void toIntent(Intent intent);
}
