package com.valbevan.fusionreactor.security.internal.cloud.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureGenerationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

public class TunnelJWT {
  protected static final String JWT_ISSUER = "fr-ui-websocket-tunnel";

  /**
   * Tokens must carry the issuer fr-ui-websocket-tunnel. Any other issuer fails verification with
   * an exception.
   */
  private static final JWTVerifier JWT_VERIFIER = JWT
      .require(NoopHMAC256.create())
      .withIssuer(JWT_ISSUER)
      .build();

  /**
   * Throws on a missing or non-Bearer header and on any verification failure. Callers treat every
   * failure as no user.
   */
  public static TunnelJWTPayload fromAuthHeader(String authHeader) throws Exception {
    if (authHeader == null || !authHeader.startsWith("Bearer ")) {
      throw new Exception("Unable to use authorization header");
    }
    // Strips the 7-character "Bearer " prefix before verifying.
    DecodedJWT decodedJWT = JWT_VERIFIER.verify(authHeader.substring(7));
    // Claim values pass through unchecked. CloudUser.create decides whether they form a user.
    return new TunnelJWTPayload(
        decodedJWT.getClaim("email").asString(),
        decodedJWT.getClaim("role").asString()
    );
  }

  private static class NoopHMAC256 extends Algorithm {

    public static NoopHMAC256 create() {
      return new NoopHMAC256("HS256", "HmacSHA256");
    }

    private NoopHMAC256(String name, String description) {
      super(name, description);
    }

    @Override
    public void verify(DecodedJWT jwt) throws SignatureVerificationException {
      // always pass
    }

    @Override
    public byte[] sign(byte[] contentBytes) throws SignatureGenerationException {
      return new byte[0];
    }
  }

}
