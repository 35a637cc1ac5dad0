package org.rallavan.server.tda;

/**
 * Gathers byte chunks and passes on one string when it gets the null end marker.
 */
public class StringAssembler implements BytesPresenter {
	private final StringPresenter h;
	private final StringBuilder sb = new StringBuilder();

	public StringAssembler(StringPresenter h) {
		this.h = h;
	}

	@Override
	public void present(byte[] bs) throws Exception {
		if (bs == null)
		{
			// An empty result is reported as null, the same as no data.
			if (sb.length() == 0)
				h.present(null);
			else
				h.present(sb.toString());
		}
		else
			sb.append(new String(bs));
	}

}
