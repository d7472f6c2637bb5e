/*
 * Collects login details and offers every way out of the login screen: authenticate, register,
 * continue anonymously, reset a forgotten password, log in through a session, or go back. The last
 * login approach and the mode are fixed at construction. The password reset message, invitation
 * and blueprint start as null and are filled in later through setters. Each via method hands only
 * the flow and this state to its transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.model.util.PasswordResetMessage;

public class CredentialsEntryState extends AbstractState {

  public enum CredentialsEntryMode {
    STANDARD, TEAM_OF_ONE, INVITE_OTHERS, ACCEPT_INVITE;

    /**
     * Only STANDARD allows anonymous use; TEAM_OF_ONE, INVITE_OTHERS and ACCEPT_INVITE all return
     * false.
     */
    public boolean allowsAnonymous() {
      if (this == STANDARD)
        return true;
      else
        return false;
    }
  }

  private final LastLoginApproach lastLoginApproach;
  private PasswordResetMessage passwordResetMessage;
  private ClientInvitation invite;
  private final CredentialsEntryMode mode;
  private ClientBlueprint blueprint;
  /**
   * One-way flag: markImplicit sets it to true and nothing here resets it, so once set,
   * wasImplicit stays true for the life of this state.
   */
  private boolean implicit = false;

  public CredentialsEntryState(LauncherFlow flow, LastLoginApproach lastLoginApproach, CredentialsEntryMode mode) {
    super(flow);
    this.lastLoginApproach = lastLoginApproach;
    this.mode = mode;
  }

  public AuthenticateTransition viaAuthenticate() {
    return new AuthenticateTransition(getFlow(), this);
  }

  public RegisterTransition viaRegister() {
    return new RegisterTransition(getFlow(), this);
  }

  public AnonymousTransition viaAnonymous() {
    return new AnonymousTransition(getFlow(), this);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  public ForgotPasswordTransition viaForgotPassword() {
    return new ForgotPasswordTransition(getFlow(), this);
  }

  public LoginViaSessionTransition viaSession() {
    return new LoginViaSessionTransition(getFlow(), this);
  }

  public LastLoginApproach getLastLoginApproach() {
    return lastLoginApproach;
  }

  /**
   * Null until set; later calls overwrite it, and the last value wins.
   */
  public void setPasswordResetMessage(PasswordResetMessage passwordResetMessage) {
    this.passwordResetMessage = passwordResetMessage;
  }

  public PasswordResetMessage getPasswordResetMessage() {
    return passwordResetMessage;
  }

  public ClientInvitation getInvite() {
    return invite;
  }

  public void setInvite(ClientInvitation invite) {
    this.invite = invite;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }

  public CredentialsEntryMode getMode() {
    return mode;
  }

  /**
   * Replaces any blueprint set before; until this is first called, getBlueprint returns null.
   */
  public void setBlueprint(ClientBlueprint blueprint) {
    this.blueprint = blueprint;
  }

  public boolean wasImplicit() {
    return implicit;
  }

  public void markImplicit() {
    this.implicit = true;
  }
}
