print("aim")
