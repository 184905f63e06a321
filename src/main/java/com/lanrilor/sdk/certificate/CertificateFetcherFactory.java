package com.lanrilor.sdk.certificate;

/**
 * Hands out the SCEP certificate fetch. The fetch needs the native SCEP client, which this build
 * does not carry, so it completes at once with a failure.
 */
public final class CertificateFetcherFactory {

    private static final CertificateFetcherFactory INSTANCE = new CertificateFetcherFactory();

    private CertificateFetcherFactory() {
    }

    public static CertificateFetcherFactory getInstance() {
        return INSTANCE;
    }

    public CertificateFetchTask create() {
        return new CertificateFetchTask() {
            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public CertificateFetchResult getResult() {
                return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -11, null);
            }
        };
    }
}
