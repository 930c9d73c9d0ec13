// Stand-in for the Branch link service (it can't be reached here).
package io.branch.referral;

public class BranchError {
    private final String message;

    BranchError(String message) {
        this.message = message;
    }
}
