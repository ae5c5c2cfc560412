// Stand-in for the Mintegral ad SDK's downloaded ad page (the SDK is not served by any registry): only a type here.
package com.mintegral.msdk.videocommon.download;

public class a_2 {
}
