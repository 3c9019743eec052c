/*
 * Holds one voter's ballot state for a session: a five-character control number drawn at
 * construction, the chosen medium (-1 until set) and an eligibility flag that starts true. It is
 * Serializable, so it can be kept as a session attribute.
 */
package ca.norvavo.beans;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

public class BallotBean
  implements Serializable {

  private boolean ballotEligible;

  private String ballotControlNumber;
  private int medium;

  /**
   * Digits repeat in this string, so nextInt over its 42 positions draws 2 with probability 3/42
   * and each letter with 1/42.
   */
  private static final String charset
    = "A2B3C4D5E6F7G8H9J2K3L4M5N6P7R8S9T2W3X4Y5Z6";

  public BallotBean() {
    ballotControlNumber = generateBallotControlNumber();
    medium = -1;
    ballotEligible = true;
  }

  public String getBallotControlNumber() {
    return ballotControlNumber;
  }

  public int getMedium() {
    return medium;
  }

  public void setBallotControlNumber(String ballotControlNumber) {
    this.ballotControlNumber = ballotControlNumber;
  }

  public void setMedium(int medium) {
    this.medium = medium;
  }

  private String generateBallotControlNumber() {
    Random rand = new SecureRandom();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 5; i++) {
      int ri = rand.nextInt(charset.length());
      sb.append(charset.charAt(ri));
    }
    return sb.toString();
  }

  public boolean getBallotEligible() {
    return ballotEligible;
  }

  public void setBallotEligible(boolean ballotEligible) {
    this.ballotEligible = ballotEligible;
  }

  public boolean isValidControlNumber(String ballotControlNumber) {
    // An exact, case-sensitive match, unlike the servlet's check; a null argument throws
    // NullPointerException.
    return ballotControlNumber.equals(this.ballotControlNumber);
  }

}
