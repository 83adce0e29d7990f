// Stand-in for the Google consent SDK (com.google.ads.consent): not served by any registry reachable here.
// Callers only name it as the element type of the provider sets in the stored consent state.
package com.google.ads.consent;

public class AdProvider {
}
