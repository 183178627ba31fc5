package com.mivorio.dev385961.app363563;

final class AudioService$9
{
	static final int[] $SwitchMap$com$mivorio$dev385961$app363563$AudioState
		= new int[AudioState.values().length];
	
	static
	{
		try
		{
			$SwitchMap$com$mivorio$dev385961$app363563$AudioState[
				AudioState.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ex)
		{}
		try
		{
			$SwitchMap$com$mivorio$dev385961$app363563$AudioState[
				AudioState.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ex)
		{}
		try
		{
			$SwitchMap$com$mivorio$dev385961$app363563$AudioState[
				AudioState.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ex)
		{}
	}
}
