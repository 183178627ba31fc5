package com.mivorio.dev385961.app363563;

final class AudioService$1 implements Runnable
{
	final AudioService service;
	final String value;
	
	AudioService$1(
		final AudioService service, final String value)
	{
		super();
		this.service = service;
		this.value = value;
	}
	
	@Override
	public final void run()
	{
		service.handleValue(value);
	}
}
