// Stand-in for the Mintegral ad SDK's unit settings (the SDK is not served by any registry): only a type here.
package com.mintegral.msdk.videocommon.b;

public class d {
}
