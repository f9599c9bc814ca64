package com.jalvadex.netframework.netio.coder;

/**
 * A convenience base {@link ProtocolCodecFactory} implementation for
 * {@link ProtocolEncoder} and / or {@link ProtocolDecoder}.
 * 
 */
public abstract class ProtocolBaseCodecFactory implements ProtocolCodecFactory {
	private ProtocolEncoder protocolEncoder;
	private ProtocolDecoder protocolDecoder;

	/**
	 * Instantiates the specified class and registers it as
	 * {@link ProtocolEncoder} and / or {@link ProtocolDecoder}.
	 * 
	 * @param encoderOrDecoderClass
	 *            a {@link Class} which is a {@link ProtocolEncoder} and / or
	 *            a {@link ProtocolDecoder}
	 */
	public void register(Class<?> encoderOrDecoderClass) {
		if (encoderOrDecoderClass == null) {
			throw new NullPointerException("encoderOrDecoderClass");
		}
		try {
			boolean registered = false;

			if (ProtocolEncoder.class.isAssignableFrom(encoderOrDecoderClass)) {
				ProtocolEncoder encoder = (ProtocolEncoder) encoderOrDecoderClass
						.newInstance();
				register(encoder);
				registered = true;
			}

			if (ProtocolDecoder.class.isAssignableFrom(encoderOrDecoderClass)) {
				ProtocolDecoder decoder = (ProtocolDecoder) encoderOrDecoderClass
						.newInstance();
				register(decoder);
				registered = true;
			}

			if (!registered) {
				throw new IllegalArgumentException("Unregisterable type: "
						+ encoderOrDecoderClass);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers the specified {@link ProtocolEncoder}.
	 */
	public void register(ProtocolEncoder encoder) {
		this.protocolEncoder = encoder;
	}

	/**
	 * Registers the specified {@link ProtocolDecoder}.
	 */
	public void register(ProtocolDecoder decoder) {
		this.protocolDecoder = decoder;
	}

	public ProtocolEncoder getEncoder() throws Exception {
		return protocolEncoder;
	}

	public ProtocolDecoder getDecoder() throws Exception {
		return protocolDecoder;
	}
}
