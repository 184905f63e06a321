package com.lanrilor.bizlib.interrogator;

import com.lanrilor.interrogator.SamplerType;

/**
 * Base class used to represent a Sampler.
 */

public abstract class BaseSampler extends com.lanrilor.interrogator.Sampler
{
	protected BaseSampler(SamplerType samplerType)
	{
		super(samplerType);
	}
}
