package com.android.email.service;

/**
 * The account authenticator of the app's Exchange accounts (type com.android.exchange); the
 * type comes from its manifest declaration.
 */
public class EasAuthenticatorService extends AuthenticatorService {
}
