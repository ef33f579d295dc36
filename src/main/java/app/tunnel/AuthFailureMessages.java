package app.tunnel;

import java.util.List;
import kotlin.collections.ArraysKt;

// Lower-case message fragments that indicate an SSH authentication failure.
public abstract class AuthFailureMessages {
    /**
     * Every marker is lower case, so text must be lower-cased before it is matched against them.
     */
    public static final List<String> authFailureMarkers = ArraysKt.asList(new String[]{"authentication fail", "authentication rejected", "auth fail", "auth cancel", "userauth fail", "permission denied (publickey,password)", "permission denied (password)"});
}
