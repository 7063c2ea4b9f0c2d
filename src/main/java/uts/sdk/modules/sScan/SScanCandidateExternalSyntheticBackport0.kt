/*
 * Declares an empty class that has no members, state or behavior.
 */
package uts.sdk.modules.sScan

class SScanCandidateExternalSyntheticBackport0 {}
