// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): plain ad types, no networking.
package com.facebook.ads;

public interface Ad {
}
