/* Stand-in for the WebRTC native library: a candidate pair change with no details. */
package org.webrtc;

/**
 * This is empty here, while the library's event carries the local and remote candidates.
 */
public class CandidatePairChangeEvent {}
