// Run by the server at each start, with ctx, the context of the setup service.
ctx.logInfo("Startup script done.", null)
